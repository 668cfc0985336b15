/*
 * Holds the app version code appended to the native requests' User-Agent.
 */
package org.pritetra.kitaa;

/** App version code, sent in the User-Agent of native requests. */
final class BuildInfo {
    static final int VERSION_CODE = 2;
}
