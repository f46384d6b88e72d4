package com.huawei.r2d2.be.guardian;

/**
 * Deploy guardian environment parameter variables
 *
 */
public enum DeployEnvVariableName {
    /**
     * Guardian deploy base directory
     */
    THOR_GUARDIAN_DEPLOY_BASE_DIR,
    /**
     * Guardian base directory
     */
    THOR_GUARDIAN_DIR,
    /**
     * Guardian pki path, store client certification
     */
    THOR_GUARDIAN_PKI_DIR,
    /**
     * Thor server ip
     */
    THOR_SERVER_IP,
    /**
     * Thor server port
     */
    THOR_SERVER_PORT,
    /**
     * Thor server external ip
     */
    THOR_SERVER_EXTERNAL_IP,
    /**
     * Thor server external port
     */
    THOR_SERVER_EXTERNAL_PORT,
    /**
     * Guardian ID
     */
    THOR_GUARDIAN_ID
}
