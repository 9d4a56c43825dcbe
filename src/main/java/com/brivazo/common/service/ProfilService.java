/*
 * Declares a service interface with no members to implement.
 */
package com.brivazo.common.service;

public interface ProfilService {
}
