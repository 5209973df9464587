/*
 * Carries a set-user event with a profile string, and Email mirrors the profile. The serialized
 * tail holds protocolVersion followed by a single string: Profile, or Email when Profile is null
 * or empty. Reading stores that one string into both fields, so after a round trip they are equal.
 */
package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;
import java.util.Objects;

/**
 * Class representing a setUser event
 */
class SMEventUser extends SMEvent {
    static final long serialVersionUID = 1L;

    double protocolVersion = 4.0D;

    /**
     * @deprecated The EMaill will come here
     */
    @Deprecated
    public String Email;

    /**
     * The profile will come here
     */
    public String Profile;

    /**
     * Instantiates a new SM event user.
     */
    public SMEventUser() {

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o))
            return false;

        SMEventUser user = (SMEventUser) o;

        if (!Objects.equals(Email, user.Email))
            return false;
        return Objects.equals(Profile, user.Profile);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Email and Profile both take part in equality and hash, so events with equal profiles but
        // different emails are unequal.
        result = 31 * result + (Email != null ? Email.hashCode() : 0);
        result = 31 * result + (Profile != null ? Profile.hashCode() : 0);
        return result;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        // The version is read only to advance the stream; the profile string follows directly.
        double version = (Double) in.readObject();
        Profile = (String) in.readObject();
        //keep_compatibility
        Email = Profile;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeObject(protocolVersion);

        //keep compatibility
        String profile = "";
        // With Profile empty and Email "a" the string written is "a"; with Profile "b" it is "b"
        // whatever Email holds.
        if(Profile == null || Profile.equals(""))
            profile = Email;
        else
            profile = Profile;

        out.writeObject(profile);

    }

    /**
     * Instantiates a new SM event user with a custom event name
     */
    public SMEventUser(String eventName, String profile, Hashtable<String, String> data, SMCallback callback) {
        super(eventName, data, callback);
        Profile = profile;
        // Both fields take the given value, matching what readExternal produces.
        Email = profile;
    }
}
