// Stand-in for the ad service's settings: only the placement the web screen names.
package com.mivorio.dev614087.app991869;

public class AdSettings {
    public enum AdPlacement { CONTENT }
}
