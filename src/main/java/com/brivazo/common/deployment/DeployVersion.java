/*
 * Declares four deployment variants as plain enum constants with no fields or behaviour.
 */
package com.brivazo.common.deployment;

public enum DeployVersion {

    DEMO,

    DEVELOPMENT,

    FREE,

    PRODUCTION

}
