package com.syvoria.unica;

/**
 * The sections of the navigation drawer, in the order of its list (item 0 is HOME).
 */
public enum NavigationSection
{
	/**
	 * A new value needs a title at the same position in NavigationDrawerFragment's list.
	 */
	HOME, SETTINGS, ABOUT
}
