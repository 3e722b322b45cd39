package com.memoriki.castleattackfree;

import com.crystal.geart3d.GTActivity;

/**
 * The game screen: the engine's full-screen OpenGL activity, started once the resources are
 * unpacked.
 */
public class GameActivity extends GTActivity
{
}
