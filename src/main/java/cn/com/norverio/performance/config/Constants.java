package cn.com.norverio.performance.config;

public interface Constants
{
    /**
     * Same text as MODULE_NAME. INSTANCE_NAME builds the listen keys, and MODULE_NAME builds the
     * property keys and drives host parsing.
     */
    String INSTANCE_NAME = "Performance Server";
    
    String MODULE_NAME = "Performance Server";
     
    String KEY_PORT = "performance.serverListeningPort";

    /**
     * The performance data will be stored in this DBASE table.
     */
    int TABLE_ID = 230;

    /**
     * Configurable performance indicator service ID range for business.
     */
    int PI_MIN_ID = 60000;
    
    /**
     * Upper bound of the business range that starts at PI_MIN_ID. The reserved default ids all lie
     * above it.
     */
    int PI_MAX_ID = 71000;

    /**
     * Reserved for default performance indicator
     */
    int PERFORMANCE_SERVICE_ID_WAP_12_SMALL= 71200;
    
    int PERFORMANCE_SERVICE_ID_WAP_12_BIG = 71201;
    
    int PERFORMANCE_SERVICE_ID_WAP_20_SMALL = 72000;
    
    int PERFORMANCE_SERVICE_ID_WAP_20_BIG = 72001;

    int PERFORMANCE_SERVICE_ID_CONTENT_ADAPTATION_ALL = 73000;

    int PERFORMANCE_SERVICE_ID_CONTENT_ADAPTATION_FAIL = 73001;
}
