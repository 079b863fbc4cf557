/*
 * Supplies the tag names attached to endpoints, so the OpenAPI documentation groups operations
 * under these headings. Most tags are public for use from other packages. CALENDARING, INTERNAL
 * and SYSTEM are package-private, so only classes in net.sysaza.server.endpoints can name them.
 * The class only holds constants, and its private constructor prevents instances.
 */
package net.sysaza.server.endpoints;

/**
 * Tags to be applied to specific endpoints in use of the OpenAPI documentation.
 *
 */
public class EndpointTags 
{
    public static final String V0 =
            "v0 Endpoints";
    
    public static final String ATTACHMENTS =
            "Attachments Endpoints";
    
    static final String CALENDARING =
            "Calendaring";
    
    public static final String DOCUMENTATION =
            "Documentation";

    public static final String CLIENT = 
            "Client Endpoints";

    public static final String EXTERNAL_ACCOUNTS = 
	        "External Accounts Endpoints";
    
    public static final String GENERATION =
            "Generation Endpoints";
    
    public static final String HEALTH_CHECK =
            "Health Checks";
    
    static final String INTERNAL = "Internal";
    
	public static final String LOGIC_BLOCKS = 
	        "Logic Blocks Endpoints";
	
    public static final String DATA_FETCH = 
            "Data Fetch Endpoints";
    
    public static final String DATA_MUTATION = 
            "Data Mutation Endpoints";
    
    public static final String METADATA = 
            "Metadata";
    
    public static final String MODULE_SETTINGS = 
            "Module Settings Endpoints";
    
    public static final String SECURITY =
            "Security Endpoints";
    
    public static final String NATE =
            "Nate Container Endpoints";

    static final String SYSTEM =
    		"System";
    
    public static final String USER = 
            "User Information Endpoints";
    
    public static final String WORKFLOW =
            "Workflow Endpoints";
    
    public static final String NOTIFICATIONS =
            "Notification Endpoints";

    public static final String INTEGRATIONS =
            "Integration Endpoints";

    private EndpointTags() { }

}
