package app.game;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameCanvas implements SellaNia.TextRenderer, Updatable
{
	private static long        lastStamp;
	static long                frameStamp;

	private static boolean     firstPaint        = true;
	private static boolean     paused;
	private static boolean     hidden            = false;
	private static boolean     loading           = false;
	private static boolean     pendingRepaint    = false;

	private static Graphics    screenGraphics;

	static int                 screenState;
	static int                 subState;
	static int                 mode;
	private static int         frameCount;
	private static boolean     skipRender        = false;

	static SpriteSheet[]       sprites;
	static SpriteSheet[]       bulletTypes;
	static Sprite2[]           widgets;

	private static boolean     shaking           = false;
	private static int         shakeTime         = 0;
	private static boolean     flashing          = false;
	private static boolean     cutscene          = false;
	private static int         flashTime         = 0;
	private static boolean     cutscene2         = false;

	private static int         CURR_MUSIC        = -1;

	static boolean             gameOver          = false;

	private static int         accumulator       = 0;

	private static int         lastEffectId      = -1;

	private static int[]       maskBits          = { 0x0102, 0x4004, 0x0408, 0x1010, 0x0102 };

	private static int[][]     actionTable;

	private static int         actionTableIndex  = -1;

	private static int         hudX;

	static Entity[]            props;
	static Entity              player;

	private static short[][][] mapLayers;

	private static byte[]      chunkHeader;

	private static int[]       paintQueue;

	private static int         markCount;

	static int                 enemyCount2;
	static Entity[]            drawables;

	static boolean             debugDraw;

	private static int         clipX02, clipY02, clipW, clipH;

	static int                 cameraMode2;
	private static int         maxFrameMs;
	static int                 cameraX2;
	static int                 cameraY;

	private static int         lastTick;
	private static int         pauseTimer;
	private static Entity      focusEntity;
	static int                 cameraLock;
	private static int         focusY;
	private static int         menuCount;
	private static int         messageTimer;
	private static int         fadeLevel;
	private static int         fadeTarget;
	private static int         cursorX2, cursorY, dragX, dragY, bossPhase2, bossHp;

	private static byte[]      mapData;

	private static Entity      activeChunk;

	private static int         cursorX3;

	static int                 cameraMode;
	static int[]               pixelBuffer;

	static byte[]              script;
	static int                 scriptIndex;

	static Entity              cursorEntity;

	private static boolean     flagG             = false;

	private static Graphics    backBuffer2;

	private static short[]     bgTileIds;

	private static int         drawFlags, layerCount;

	private static byte[]      hexBuffer;

	private static void paintScene( Graphics g )
	{
		resetRowMarks();

		for( int j = 0; j < enemyCount2; j++ )
		{
			// Entities that need to be painted over the FX layer separately
			if( ((cameraMode & 0x80) != 0 && pixelBuffer != null)
					|| screenState == 12
					|| cutscene2 )
			{
				if( (drawables[j].type == 0 && drawables[j].params[11] != 0)
						|| (drawables[j].type == 5 && drawables[j].params[46] != 0)
						|| (drawables[j].type == 80 && drawables[j].params[33] != 0) )
				{
					// Only 49 slots are used. Once they are full, a matching entity is neither
					// queued nor painted in this pass, though its sprite below is still drawn.
					if( markCount < 49 )
						paintQueue[markCount++] = j;
					else
						("WARNING limit of objects to be painted Over FX is exceeded " + (markCount + 1)).toString();
				}
				else
				{
					drawables[j].paint( g, true );
				}
			}
			else
			{
				drawables[j].paint( g, true );
			}

			// no sprite for text boxes and flying bullets
			if( drawables[j].type == 50 /*TxtBox*/
					|| ((drawables[j].type == 10 || drawables[j].type == 11 || drawables[j].type == 12 || drawables[j].type == 13 || drawables[j].type == 17)
							&& drawables[j].params[7] != 0)
					|| (drawables[j].type == 16 && screenState == 7 && subState == 2) )
			{
				// The entity's own paint call above has already run; only the sprite draw is
				// skipped.
				continue;
			}

			boolean doScale = drawables[j].type == 0 /*Player*/
					|| drawables[j].type == 5 /*Weapon*/
					|| drawables[j].type == 302 /*Player Laser*/;

			// Weapons with params[40]==2, and everything in mode 2, are drawn unscaled.
			if( drawables[j].type == 5 && drawables[j].params[40] == 2 )
				doScale = false;
			else if( mode == 2 )
				doScale = false;

			//Player
			if( drawables[j].type == 0 )
			{
				Entity.paintScaled( drawables[j], g, doScale );
			}
			else if( drawables[j].type == 5 )
			{
				int rect[] = drawables[j].sprite.getBounds();

				drawTransformed( g, rect[0], rect[1], rect[2], rect[3], drawables[j].sprite.y>>14, drawables[j].sprite.x>>14, doScale, drawables[j].params[40] );
			}
			else
			{
				// Draw an enemy sprite
				int rect[] = drawables[j].sprite.getBounds();

				// Enemies use mode as the transform, weapons their params[40].
				drawTransformed( g, rect[0], rect[1], rect[2], rect[3], drawables[j].sprite.y>>14, drawables[j].sprite.x>>14, doScale, mode );
			}
		}

		if( Entity.gameState == 11 )
		{
			switch( Entity.stage )
			{
				case 0:
					widgets[25].paint( g );
					break;
			}
		}

		// Draw items
		for( int k = 0; k < props.length; k++ )
		{
			Entity entity = props[k];
			if( entity.type == 22 )
			{
				// World fixed point to screen pixels: drop 14 fraction bits and subtract the
				// camera.
				Entity.drawItem( g, entity.params, (int) (-(cameraX2>>14) + (entity.sprite.x>>14)),
				(int) (-(cameraY>>14) + (entity.sprite.y>>14)) );
			}
			else if( entity.type == 27 )
			{
				Entity.drawEmitter( g, entity );
			}
		}

		Entity.paintEffectsBack( g );
		if( lastEffectId > -1 )
		{
			sprites[16].paintFrame( g, lastEffectId, (player.sprite.x - cameraX2) >> 14,
					(player.sprite.y - cameraY) >> 14, 0 );
		}

		Entity.paintEffectsFront( g );

		// Draw GUI
		if( !gameOver )
		{
			drawMenuElement( g, 6, 2, 0, 0, false );

			drawMenuElement( g, 6, 3, 0, 112, false );
			if( subState != 2 )
			{
				if( actionTableIndex >= 0
						&& actionTable[actionTableIndex][0] != 0
						&& actionTable[actionTableIndex][0] != 4 )
				{
					if( actionTable[actionTableIndex][20] == 0 )
					{
						switch ( actionTable[actionTableIndex][1] )
						{
							case 1:
							{
								drawMenuElement( g, 6, 12, 0, 0, false );

								byte dX = sprites[3].getFrameData( 98, 1 )[0];
								byte dY = sprites[3].getFrameData( 98, 1 )[1];
								int w = sprites[3].getFrameData( 98, 1 )[2] & 0xFF;
								int w2, h = sprites[3].getFrameData( 98, 1 )[3] & 0xFF;

								// The filled width is w scaled by elapsed over the total in [4],
								// which must be nonzero. With w=60, elapsed 30 and total 120,
								// w2=15.
								w2 = (w * GameScreen.getElapsed( actionTable[actionTableIndex][18] )) / actionTable[actionTableIndex][4];

								int x1c = getElemX( 6, 12 ) + w2 + dX;
								int y1 = getElemY( 6, 12 );
								// Blinking
								if( w2 > (w - (w >> 2)) && (w2 % 6 < 3) )
								{
									// Past three quarters of the bar (w=60: w2 over 45) a red line
									// blinks, lit while w2 mod 6 is 0 to 2.
									g.setColor( 0xf30800 );
									g.fillRect( getElemX( 6, 12 ) + dX, getElemY( 6, 12 ) + dY + (h >> 1), w, 1 );
								}

								//clip for the remaining part of the bar
								int retX = g.getClipX();
								int retY = g.getClipY();
								int retW = g.getClipWidth();
								int retH = g.getClipHeight();

								// The gradient shows only the unfilled part, from x1c for w - w2
								// pixels. The previous clip is saved and restored so later HUD
								// drawing is not cut to the bar.
								g.setClip( x1c, y1 + dY, w - w2, h );

								drawVerticalGradient( g, getElemX( 6, 12 ) + dX, getElemY( 6, 12 ) + dY, w, h, 0xfff600, 0xd30800 );
								g.setClip( retX, retY, retW, retH );

								widgets[9].setPosition( x1c, y1 + dY );
								widgets[9].paint( g );

								break;
							}
							case 4:
								drawMenuElement( g, 6, 12, 0, 0, false );
								break;
						}
						switch ( actionTable[actionTableIndex][2] )
						{
							case 2:
							case 3:
							case 4:
							case 6:
							{
								int num = actionTable[actionTableIndex][6];
								int t1 = actionTable[actionTableIndex][7];

								byte dX = sprites[3].getFrameData( 98, 0 )[0];
								byte dY = sprites[3].getFrameData( 98, 0 )[1];
								sprites[3].getFrameData( 98, 0 )[2] = sprites[3].getFrameData( 98, 0 )[2];
								// The slot width is the frame width divided by t1, so t1 must be
								// nonzero; adding half a slot centres the first icon.
								int dX2 = sprites[3].getFrameData( 98, 0 )[2] / t1, x1c = getElemX( 6, 12 ) + dX + (dX2 >> 1), y1c = getElemY( 6, 12 ) + dY;
								// Slot layout: num-1 icons of frame [14], then the widgets[8]
								// marker, then icons of frame [13] up to t1. For t1=5 and num=3
								// that is two filled, the marker, two empty. With num 0 no marker
								// is drawn and all five slots are empty icons.
								for( int i = 0; i < num - 1; i++ )
								{
									sprites[actionTable[actionTableIndex][10]]
											.paintFrame( g, actionTable[actionTableIndex][14], x1c, y1c, 0 );
									x1c += dX2;
								}
								if( num - 1 >= 0 )
								{
									widgets[8].setPosition( x1c, y1c );
									widgets[8].paint( g );
									x1c += dX2;
								}
								for( int i = num; i < t1; i++ )
								{
									sprites[actionTable[actionTableIndex][10]]
											.paintFrame( g, actionTable[actionTableIndex][13], x1c, y1c, 0 );
									x1c += dX2;
								}
							}
								break;
						}
					}
					else if( actionTable[actionTableIndex][20] == 1 )
					{
						// cX and cY are read after a back scroll and before the matching forward
						// scroll; reordering these calls changes which position is measured.
						scrollSpriteBack( player.sprite, player.type, true,
									player.params );

						scrollSpriteForward( player.sprite, player.type, true,
									player.params );

						scrollSpriteBack( player.sprite, player.type, true,
									player.params );

						int cX = Sprite2.toScreenX( (player.sprite.x) );
						int cY = Sprite2.toScreenY( (player.sprite.y) );

						scrollSpriteForward( player.sprite, player.type, true,
									player.params );

						switch ( actionTable[actionTableIndex][2] )
						{
							case 1:
								// Each of the five slots takes the first matching mask among [15],
								// [16], [17], giving frame bases 0, 8, 4 plus an overlay from 12.
								// maskBits[4] equals maskBits[0], so slot 4 fires with slot 0 and
								// reuses its frames.
								for( int y2 = 0; y2 < 5; y2++ )
								{
									if( (maskBits[y2] & actionTable[actionTableIndex][15]) != 0 )
									{
										if( y2 == 4 )
										{
											sprites[21].paintFrame( g, 0, cX, cY, 0 );
											sprites[21].paintFrame( g, 12, cX, cY, 0 );
										}
										else
										{
											sprites[21].paintFrame( g, 0 + y2, cX, cY, 0 );

											sprites[21].paintFrame( g, 12 + y2, cX, cY, 0 );
										}
										continue;
									}
									else if( (maskBits[y2] & actionTable[actionTableIndex][16]) != 0 )
									{
										if( y2 == 4 )
										{
											sprites[21].paintFrame( g, 8, cX, cY, 0 );
											sprites[21].paintFrame( g, 12, cX, cY, 0 );
										}
										else
										{
											sprites[21].paintFrame( g, 8 + y2, cX, cY, 0 );
											sprites[21].paintFrame( g, 12 + y2, cX, cY, 0 );
										}
										continue;
									}
									else if( (maskBits[y2] & actionTable[actionTableIndex][17]) != 0 )
									{
										if( y2 == 4 )
										{
											sprites[21].paintFrame( g, 4, cX, cY, 0 );
											sprites[21].paintFrame( g, 12, cX, cY, 0 );
										}
										else
										{
											sprites[21].paintFrame( g, 4 + y2, cX, cY, 0 );
											sprites[21].paintFrame( g, 12 + y2, cX, cY, 0 );
										}
										continue;
									}
								}
								break;
						}

					}
				}
			}

			int dXX = 2;
			drawFlags = 2;

			bulletTypes[0].setPalette( 0 );
			drawCounter( g, hudX, getElemY( 6, 10 ), true );

			// True for stage 0 to 4. Java uses only the low five bits of a shift count, so stage
			// 32 to 36 also passes; negative stages fail.
			if( accumulator == 0
						&& subState != 2
						&& (0x1f & (1<<Entity.stage)) != 0 )
			{
				int pNum = Entity.stage;
				int pDir = Entity.step;

				widgets[11].paint( g );
				int arrowX = widgets[11].x>>14;
				int arrowY = widgets[11].y>>14;
				if( widgets[11].action == 63 )
				{
					drawArrowIcon( g, pNum, 1, arrowX, arrowY );
					drawArrowIcon( g, Entity.round, 0, arrowX, arrowY );
					drawArrowIcon( g, pDir, 2, arrowX, arrowY );
				}
				else
				{
					drawArrowIcon( g, pNum, 0, arrowX, arrowY );
				}
			}
		}

		// Draw the cursor
		if( cursorEntity != null
						&& subState == 0
						&& Entity.gameState != 10 )
		{
			widgets[1].paint( g );
		}

		{
			paintBattlePanel( g );

			// && binds tighter than ||, so this reads (activeChunk != null && activeChunk !=
			// cursorEntity) || cursorX3 > -1; the panel shows whenever cursorX3 is set, even with
			// no activeChunk.
			if( activeChunk != null
						&& activeChunk != cursorEntity || cursorX3 > -1 )
			{
				widgets[14].paint( g );
			}
		}

		int gX1 = g.getClipX();
		int gY1 = g.getClipY();
		int gW1 = g.getClipWidth();
		int gH1 = g.getClipHeight();
		// Full 240x432 screen clip for the cut-scene borders and overlays; the caller's clip is
		// restored at the end.
		g.setClip( 0, 0, 240, 432 );

		//draw gui borders for cut scene
		{
			int[] rect = getTileRectAt( sprites[4], 0 );
			int sigW = rect[3] - rect[1], yb = sigW;

			rect = getTileRectAt( sprites[4], 1 );
			int h1 = rect[3] - rect[1];

			if( accumulator > 0 )
			{
				// The top bars slide in as accumulator grows: with accumulator 30 and sigW 20,
				// frame 12 sits at y=10. The bottom pair, skipped during cutscene, mirrors it up
				// from 432.
				sprites[4].paintFrame( g, 12, 0, (accumulator
						- sigW), 0 );
				sprites[4].paintFrame( g, 1, 0, (accumulator
						- yb - h1), 0 );
				if( !cutscene )
				{
					sprites[4].paintFrame( g, 0, 0, 432
							- accumulator
							, 0 );
					sprites[4].paintFrame( g, 1, 0, 432
							- accumulator
							+ sigW, 0 );
				}
			}
		}

		// Overlay sprite following the player
		if( CURR_MUSIC > -1 )
		{
			widgets[22].x = player.sprite.x;
			widgets[22].y = player.sprite.y;
			scrollSpriteBack( widgets[22], -1, true, null );

			if( CURR_MUSIC != 2
					|| !widgets[22].isFinished() )
				widgets[22].paint( g );

			player.paint( g, true );
			widgets[22].advanceFrame();
		}

		switch ( subState )
		{
			case 1:
			case 3:
			case 4:
			{	switch( script[scriptIndex] & 0xFF ){
					// The opcode is read unsigned. Dialog cases draw only while flagG is set;
					// cases 1, 3 and 4 fall into the empty default.
					case 171:
					case 178:
						if( flagG )
							drawDialog( g );
						break;

					case 175:
						paintPhase( g );
						break;
					default:
						break;
				}
			}
			default:
				break;
		}

		g.setClip( gX1, gY1, gW1, gH1 );
	}

	// Render stuff to the back buffer
	static void renderWorld()
	{
		Graphics g = backBuffer2;

		// parallax offsets, in percent of the camera position
		int parX = ((cameraX2>>14)*chunkHeader[6])/100;

		// Example: camera at 400 px with chunkHeader[6]=50 gives parX 200. Header bytes are
		// signed, so percentages over 127 read negative; 100 moves with the camera.
		int parY = ((cameraY>>14)*chunkHeader[7])/100;

		int useGradient = mode == 2 ? 100 : 0;

		// layerCount is saved so drawLayers can be limited to the first layer when parallax
		// applies, then restored. In that case mapLayers[1] is drawn separately at the full camera
		// offset.
		int lc = layerCount;
		//With parallax and more than 1 layer
		if( layerCount > 1 && ( chunkHeader[6] != 100 || chunkHeader[7] != 100 ) )
		{
			//Only draw first layer
			layerCount = 1;
		}
		updatePlayerSprites();
		drawLayers( g, mapLayers, sprites, useGradient, parX, parY, 0, 0, 240, 432 );
		layerCount = lc;

		//Draw other Layer
		if(layerCount > 1 && ( chunkHeader[6] != 100 || chunkHeader[7] != 100 ) )
		{
			// The sprite index and palette are bytes read unsigned.
			sprites[hexBuffer[1]& 0xFF].setPalette( chunkHeader[2] & 0xFF );
			drawVisibleTiles( g, mapLayers[1], sprites[hexBuffer[1]& 0xFF], useGradient, ((cameraX2>>14)), ((cameraY>>14)), 0, 0, 240, 432 );
		}

		paintScene( backBuffer2 );
		resetOverlayClip();
	}

	static void markSizeKnown()
	{
		// Sets debugDraw only for a positive size and never clears it.
		if( clipW > 0 && clipH > 0 )
		{
			debugDraw=true;
		}
	}

	static void applyClip( Graphics g, boolean removeOverlay )
	{
		// Intersects with the current clip, moving the world rect to screen by subtracting camera
		// pixels.
		g.clipRect( clipX02 - (cameraX2>>14), clipY02 - (cameraY>>14), clipW, clipH );
	}

	static void setCameraMode( int m )
	{

		if( m == 2 )
		{
			// Mode 2 first refreshes the scroll steps while the old mode is still set.
			updateScroll2( false );
		}

		// Mode 99 is sticky: once set, later calls leave the mode and maxFrameMs unchanged.
		if( cameraMode2 != 99 )
		{
			cameraMode2 = m;
			maxFrameMs = 0;
		}

		// The camera start is recorded only when the resulting mode is 4.
		if( cameraMode2 == 4 )
		{
			lastTick = cameraX2;
			pauseTimer = cameraY;
		}
	}


	static void focusOn( Entity e )
	{
		if( e == null )
			return;

		focusEntity = e;
		computeFocusOffset( 0, 0 );
		setCameraMode( 1 );
	}

	static void focusOnEntity( Entity e, int f_time )
	{
		moveToEntity( e, f_time, 0, 0 );
	}

	static void moveToEntity( Entity e, int f_time
				, int extraX
				, int extraY )
	{
		// Null targets are ignored and the camera keeps its state.
		if( e == null )
			return;

		focusEntity = e;
		// Start position, duration and zero progress are recorded before the target, so the move
		// begins from the current camera.
		messageTimer = f_time;
		menuCount = 0;
		fadeLevel = cameraX2;
		fadeTarget = cameraY;
		computeFocusOffset( extraX, extraY );
		setCameraMode( 0 );
	}

	private static void startMoveTo( int xMA, int yMA, int t )
	{
		messageTimer = t;
		menuCount = 0;
		fadeLevel = cameraX2;
		fadeTarget = cameraY;
		// The target is stored both as the camera target and in cursorX2/cursorY.
		cameraLock = xMA;
		focusY = yMA;
		cursorX2 = xMA;
		cursorY = yMA;
		setCameraMode( 5 );
	}

	/**
	 * Sets the target in 14-bit fixed point. The player uses Entity.centerX/Y with the extra
	 * offsets; other entities ignore them and centre on their bounds: x 100, rect[0] 4, rect[2] 20
	 * gives 100-4-8=88 px. A null focus leaves the target unchanged.
	 */
	private static void computeFocusOffset( int extraX, int extraY )
	{
		if( focusEntity != null )
		{
			if( focusEntity.type == 0 )
			{
				cameraLock = Entity.centerX( extraX );

				focusY = Entity.centerY( extraY );
				return;
			}
			int rect[] = focusEntity.sprite.getBounds();
			cameraLock = ((focusEntity.sprite.x>>14)
					- rect[0]
					- ((rect[2] - rect[0])>>1)) << 14;

			focusY = ((focusEntity.sprite.y>>14)
					- rect[1]
					- ((rect[3] - rect[1])>>1)) << 14;
		}
	}


	/**
	 * Requires a non-null focusEntity. True only in modes 1 to 3 when dragX/dragY equal the focus
	 * offset from screen centre exactly.
	 */
	static boolean isFocusStill()
	{
		// screen centre (120, 216) in 14-bit fixed point
		int dRX = focusEntity.sprite.x - 1966080;
		int dRY = focusEntity.sprite.y - 3538944;
		if( cameraMode2 == 1
				|| cameraMode2 == 2
				|| cameraMode2 == 3 )
			if( dragX == dRX && dragY == dRY )
			{
				return true;
			}
		return false;
	}

	/**
	 * Requires a non-null focusEntity. Without force, returns while either stored step is nonzero.
	 * Steps are the offset from screen centre (120<<14 = 1966080, 216<<14 = 3538944) divided by
	 * 200: 10 px off gives 163840/200 = 819, and offsets under 200 units give 0.
	 */
	static void updateScroll2( boolean force )
	{
		if( !force )
		{
			if( bossPhase2 != 0 || bossHp != 0 )
				return;
		}
		int dRX = focusEntity.sprite.x -
						1966080;
		int dRY = focusEntity.sprite.y -
						3538944;

		int x2 = dRX - dragX;
		int y2 = dRY - dragY;
		bossPhase2 = abs( x2 / 200 );
		bossHp = abs( y2 / 200 );
	}
};
