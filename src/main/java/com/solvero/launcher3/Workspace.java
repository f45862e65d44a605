package com.solvero.launcher3;

/**
 * The launcher's pages, only as the type AdHandler.InitializeAdHnandler takes; this version has none.
 */
public class Workspace {
}
