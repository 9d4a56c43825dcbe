/*
 * Marker interface with no members.
 */
package com.brivazo.common.entities;

public interface IEntity
{
}
