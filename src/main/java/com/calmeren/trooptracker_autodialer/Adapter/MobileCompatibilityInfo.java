/*
 * Holds the three display strings of one mobile-compatibility entry, which the matching adapter
 * reads through its getters.
 */
package com.calmeren.trooptracker_autodialer.Adapter;

public class MobileCompatibilityInfo {
    private String brand_name;
    private String app_compatibility;
    private String rec_compatibility;

    /**
     * Arguments go brand, then app, then rec. Swapping the last two, both plain strings, still
     * compiles and shows each value under the other's label.
     */
    public MobileCompatibilityInfo(String brand_name, String app_compatibility, String rec_compatibility) {
        this.brand_name = brand_name;
        this.app_compatibility = app_compatibility;
        this.rec_compatibility = rec_compatibility;
    }

    public String get_brand_name() {
        return brand_name;
    }

    public void set_brand_name(String _brand_name) {
        this.brand_name = _brand_name;
    }

    public String get_app_compatibility() {
        return app_compatibility;
    }

    public void set_app_compatibility(String _app_compatibility) {
        this.app_compatibility = _app_compatibility;
    }

    public String get_rec_compatibility() {
        return rec_compatibility;
    }

    public void set_rec_compatibility(String _rec_compatibility) {
        this.rec_compatibility = _rec_compatibility;
    }

}
