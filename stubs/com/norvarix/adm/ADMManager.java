/*
 * Stand-in for the ad manager, which is not served here.
 */
package com.norvarix.adm;

public class ADMManager {
}
