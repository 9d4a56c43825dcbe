/*
 * Empty class with no members or behaviour of its own.
 */
package com.application.taf.wear;

public class DataBindingInfo {
}
