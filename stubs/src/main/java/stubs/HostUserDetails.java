// Stand-in for the host product's signed-in user: a plain ZUserDetails with fixed ids, named by
// userDetails in conf/metrack.properties.
package stubs;

import com.me.tools.uitracking.ZUserDetails;

public class HostUserDetails implements ZUserDetails {

    @Override
    public int getUserid() {
        return 1;
    }

    @Override
    public int getRoleid() {
        return 1;
    }
}
