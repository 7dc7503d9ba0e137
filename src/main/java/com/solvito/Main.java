package com.solvito;

/**
 * The launcher activity: s3eNotificationslocalService opens getPackageName() + ".Main".
 */
public class Main extends MainActivity
{
}
