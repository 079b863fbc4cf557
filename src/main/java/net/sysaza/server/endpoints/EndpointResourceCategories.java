/*
 * Holds the path segment names for the top-level endpoint resources as constants; the private
 * constructor keeps the class from being instantiated.
 */
package net.sysaza.server.endpoints;

/** 
 * Top level endpoint resource names.
 *
 */
class EndpointResourceCategories {

    static final String V1 = "v1";

    static final String DATA = "data";

    static final String METADATA = "metadata";

    static final String INTERNAL = "internal";

    static final String SYSTEM_VALUES = "systemvalues";

    static final String EMAIL_NOTIFICATION = "EmailNotification";

    static final String OPT_IN = "optin";

    private EndpointResourceCategories() {
    }

}
