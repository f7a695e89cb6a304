package com.welsanor.inteam.provider;

import android.support.v4.content.FileProvider;

/**
 * File provider of the app; its package name is handed to the conversation screen.
 */
public final class InteamFileProvider extends FileProvider {}
