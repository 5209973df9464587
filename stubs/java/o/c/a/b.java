// Stand-in for the camera library's frame format type (not served, named here as the camera
// listener names it): only its type is needed, nothing calls a member of it.
package o.c.a;

public class b {
}
