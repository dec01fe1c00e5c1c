/*
 * Groups an enabled flag, license URL, token and VdoInitParams for player setup; the fields are
 * public and mutable, with getters for all but the license URL.
 */
package com.ralronia.aegis.core.params;

import com.ralronia.aegis.player.VdoInitParams;

public class PlayerInitConfig {

    public boolean enabled;
    public String licenseUrl;
    public String token;
    public VdoInitParams initParams;

    public PlayerInitConfig(boolean enabled, String licenseUrl, String token, VdoInitParams initParams) {
        this.enabled = enabled;
        this.licenseUrl = licenseUrl;
        this.token = token;
        this.initParams = initParams;
    }

    public String getToken() {
        return token;
    }

    public VdoInitParams getInitParams() {
        return initParams;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
