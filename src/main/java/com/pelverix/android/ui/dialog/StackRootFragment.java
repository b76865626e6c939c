package com.pelverix.android.ui.dialog;

/**
 * The root of a tab's page stack. TabNavigator reports a pop that empties its stack as nothing
 * left to pop, so back then leaves the dashboard.
 */
public class StackRootFragment extends TabFragment
{
}
