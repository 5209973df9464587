// Stand-in for the camera library's frame type (not served, named here as the camera listener
// names it): only its type is needed, nothing calls a member of it.
package h.f.i;

public class q {
}
