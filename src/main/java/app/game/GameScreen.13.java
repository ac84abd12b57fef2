package app.game;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements SellaNia.TextRenderer, TextStyle {
    private static long frameTime2;
    static long frameTime;
    static int trigState;
    private static boolean exitRequested = true;
    private static int menuOverlay = 0;
    private static boolean pauseInputLocked = false;
    static Sprite[] sprites;
    private static int levelStat = 0;
    private static Sprite focusSprite = null;
    private static int selectedIndex = -1;
    private static int memoryFloor;
    static Entity[] bullets;
    static Entity[] enemies2;
    static Entity[] figures;
    private static Entity[] bulletSprites;
    static Entity[] enemies3;
    static Entity[] sprites2;
    static Entity[] weapons;
    static Entity[] barriers;
    private static Entity[] cursorSprites;
    private static Entity[] exitEntities;
    static Entity player;
    private static byte[] chunkHeader;
    static byte[] opTileSetIndex;
    private static byte[][][] animData;
    private static byte[] chunkData;
    static int blockIndex2;
    static int lastProgress;
    static short[][][] frameData;
    private static boolean[] entryLoaded;
    static final String[] resourceNames;
    private static int[][][] commandQueue;
    private static int currentPathId;
    private static int cursorY4;

    private static void buildLayout() {
    	int k = 0;
    	boolean playerMode2;

        resetAllEntries();

        int nextFree;
        int usedSlots = 0;
        int unused5 = 0;
        int unused6 = 0;
        byte[] newSlots;
        byte[][][] oldSlots;
        byte[] unused3 = null;
        boolean[][][] unused4 = null;
        
		// When lastProgress is 4, no slots are allocated. Only the fixed type-18 command and
		// commandQueue[9] are emitted.
		if((playerMode2 = (lastProgress != 4))) {
        	
        	int k2;
        	int j;
        	int unused2;    	
        	
            newSlots = new byte[120];
            unused3 = new byte[120];
            oldSlots = new byte[60][10][3];
    		unused4 = new boolean[60][10][3];
    		
    		for(k = 0; k < newSlots.length; k++) {
    			newSlots[k] = -1;
    			unused3[k] = -1;
    		}
    		for(k = 0; k < 60; k++) {
    			for(j = 0; j < 10; j++) {
    				for(k2 = 0; k2 < 3; k2++) {
    					oldSlots[k][j][k2] = -1;
    					unused4[k][j][k2] = false;
    				}
    			}
    		}
			
	        unused2 = 0;
	        
    		// Sprites 10 and 11 are dropped, and the player is placed through ordinary slots, in
    		// two cases. One is when the player has params[3] == 2 but frame group 2 of sprite 10
    		// holds no image. The other is when any enemies3 entity has params[0] == 6.
    		if(player.params[3] == 2) {
    			if(sprites[10] != null) {
    				unused2 = 1;
					Image[] images = sprites[10].frames[2];
					for(k = 0; k < images.length; k++) {
						if(images[k] != null) {
							unused2 = 0;
							break;
						}
					}
				}
	    	}
			
			if(unused2 == 0) {
				for(k = 0; k < enemies3.length; k++) {
					if(unused2 != 0) {
						break;
					} else if(enemies3[k].params[0] == 6) {
						unused2 = 1;
					}
				}
			}
	   		
	        // This first pass writes only into throwaway arrays. Only whether a slot or tile entry
	        // ends up non-negative is used, not which sprite index it gets. It shows which current
	        // assignments are still needed before anything is released.
	        assignSlots(newSlots, 36, oldSlots, bullets);
	        assignSlots(newSlots, 36, oldSlots, enemies2);
	        assignSlots(newSlots, 36, oldSlots, bulletSprites);
	        assignSlots(newSlots, 36, oldSlots, enemies3);
	        assignSlots(newSlots, 36, oldSlots, sprites2);
	        assignSlots(newSlots, 36, oldSlots, barriers);
	        assignSlots(newSlots, 36, oldSlots, cursorSprites);
	        assignSlots(newSlots, 36, oldSlots, exitEntities);
	        assignSlots(newSlots, 36, oldSlots, figures);
	        assignSpecialSlots(newSlots, 36, oldSlots, weapons);
	        
	        if(unused2 != 0) {
				sprites[10].release();
				sprites[10] = null;
				sprites[11].release();
				sprites[11] = null;
			}
			
			if(sprites[10] == null || unused2 != 0) {
				assignSlot(newSlots, null, 36, oldSlots, player);
	   		}

	        for(k = 0; k < newSlots.length; k++) {
	        	// Releases sprites whose slot no longer has any user. opTileSetIndex must have at
	        	// least 120 entries.
	        	if(opTileSetIndex[k] >= 0 && newSlots[k] < 0) {
	        		sprites[opTileSetIndex[k]].release();
	        		sprites[opTileSetIndex[k]] = null;
	        		opTileSetIndex[k] = -1;
	        	} else if(newSlots[k] >= 0) {
	        		usedSlots++;
	        	}
	        }
	        
	        // Entries no longer needed are marked -2; the rest that must be reloaded are flagged
	        for(k = 0; k < 60; k++) {
	        	for(k2 = 0; k2 < 10; k2++) {
	        		byte tileId = 0;
	        		boolean bl2 = true;
	        		boolean bl3 = false;
		        	for(j = 0; j < 3; j++) {
	        			// An entry is stale when it is set in animData but the first pass no
	        			// longer needs it. bl2 stays true only if every layer of the cell is
	        			// stale, or unused in both tables.
	        			boolean bl = animData[k][k2][j] >= 0 && oldSlots[k][k2][j] < 0;
	        			if(bl) {
	        				tileId = animData[k][k2][j];
		        		}
	        			bl2 = bl2 && ((bl) || (animData[k][k2][j] < 0 && oldSlots[k][k2][j] < 0));
	        			bl3 = bl3 || bl;
	        			if(bl) {
		        			animData[k][k2][j] = -2;
		        		}
			        }
	        		if(bl3 && bl2) {
	        			if(sprites[tileId] != null) {
	        				Sprite spr = sprites[tileId];
	        				int arrayId = k2;
	        				int idx = arrayId;
	        				if(spr.slotRefs != null && idx < spr.slotRefs.length) {
	        					spr.slotRefs[idx] = null;
	        				}
	        			}
	        		}
		        	else {
		        		for(j = 0; j < 3; j++) {
		        			// An entry needs loading if it is needed but unassigned, or if its
		        			// sprite lacks tile data for column k2. The slot's sprite is then
		        			// recorded once in unused3, so the slot also gets a load command.
		        			if(((animData[k][k2][j] < 0 && oldSlots[k][k2][j] >= 0) || ((animData[k][k2][j] >= 0) && (!hasTileData(sprites[animData[k][k2][j]], k2))))) {
		        				unused4[k][k2][j] = true;
		        				unused5++;
		        				if(opTileSetIndex[k] >= 0 && unused3[k] < 0) {
		        					unused3[k]	 = opTileSetIndex[k];
		        					unused6++;		        					
		        				}
		        			}
		        		}
		        	}
	        	}
	        }
	        	        
	        for(nextFree = 36; nextFree < sprites.length; nextFree++) {
	        	if(sprites[nextFree] == null) {
	        		break;
	        	}
	        }
	        
	        chunkData = new byte[opTileSetIndex.length];
	        for(k = 0; k < chunkData.length; k++) {
	        	chunkData[k] = 2;
	        }
	        
	        // The second pass writes the kept tables. It runs after unneeded sprites were
	        // released, so nextFree can reuse their indices. enemies2 goes through chunkData so
	        // type-15 entities can mark their slot.
	        nextFree = assignSlots(opTileSetIndex, nextFree, animData, bullets);
	        nextFree = assignGroupSlots(opTileSetIndex, chunkData, nextFree, animData, enemies2);
	        nextFree = assignSlots(opTileSetIndex, nextFree, animData, bulletSprites);
	        nextFree = assignSlots(opTileSetIndex, nextFree, animData, enemies3);
	        nextFree = assignSlots(opTileSetIndex, nextFree, animData, sprites2);
	        nextFree = assignSlots(opTileSetIndex, nextFree, animData, barriers);
	        nextFree = assignSlots(opTileSetIndex, nextFree, animData, cursorSprites);
	        nextFree = assignSlots(opTileSetIndex, nextFree, animData, exitEntities);
	        nextFree = assignSlots(opTileSetIndex, nextFree, animData, figures);
	        nextFree = assignSpecialSlots(opTileSetIndex, nextFree, animData, weapons);
	        
	        if(sprites[10] == null || unused2 != 0) {
	    		assignSlot(opTileSetIndex, null, nextFree, animData, player);
	        }
		
			if(unused2 == 0 && sprites[10] != null) {
	        	// Kept sprites 10 and 11 take slots 60 and 61 directly. Clearing unused3 there
	        	// means no load command is emitted for them.
	        	opTileSetIndex[60] = 10;
	        	unused3[60] = -1;
	        	opTileSetIndex[61] = 11;
	        	unused3[61] = -1;
	        }

			// One pair is for chunkHeader[0], and one more when chunkHeader[8] is non-negative.
			// Entity.footprintSize adds the rest.
			k = 1;
			k += Entity.footprintSize(chunkHeader[0] & 0xFF, chunkHeader[8]);
			if(chunkHeader[8] >= 0) {
				k++;
			}		
		}
		
		// One type-18 command is always emitted, and a second only in the non-4 branch.
		int nextFree2 = 1;
        int[][] commands;

		if(playerMode2) {
			nextFree2++;
			commands = commandQueue[7];
		} else {
			commands = commandQueue[9];
		}

		// Build command list
		int[][] cmds2 = new int[usedSlots + unused5 + unused6 + (k << 1) + commands.length + nextFree2][];
		int arrayIndex = 0;
			
		if(playerMode2) {
			for(k = 60; k < 90; k++) {
				if(opTileSetIndex[k] >= 0) {
					if(sprites[opTileSetIndex[k]] == null || unused3[k] >= 0) {						
						cmds2[arrayIndex] = new int[6];
						cmds2[arrayIndex][0] = 3;
						// Slot to bank is 4 + k / 30, with index k % 30. For example, slot 75
						// gives bank 6, index 15.
						cmds2[arrayIndex][1] = 4 + k / 30;
						cmds2[arrayIndex][2] = (k % 30);
						cmds2[arrayIndex][3] = opTileSetIndex[k];
						cmds2[arrayIndex][4] = -1;
						cmds2[arrayIndex][5] = 9;
						arrayIndex++;
					}
				}
			}
		}
		
		cmds2[arrayIndex] = new int[2];
		cmds2[arrayIndex][0] = 18;
		cmds2[arrayIndex][1] = 13;
		arrayIndex++;
			
		if(playerMode2) {
			// The last command of each row is flagged in its last field
			k = -1;
			// k remembers the last command written in this row so its flag can be set after the
			// row ends; -1 means the row produced none.
			for(int row = 30; row < 60; row++) {
				for(int col = 0; col < 10; col++) {
					for(int slot = 0; slot < 3; slot++) {
						if(animData[row][col][slot] >= 0 && unused4[row][col][slot]) {
							cmds2[arrayIndex] = new int[7];
							cmds2[arrayIndex][0] = 17;
							cmds2[arrayIndex][1] = 0x10;
							cmds2[arrayIndex][2] = col;
							cmds2[arrayIndex][3] = animData[row][col][slot];					
							cmds2[arrayIndex][4] = col;
							cmds2[arrayIndex][5] = slot;
							cmds2[arrayIndex][6] = 0;
							k = arrayIndex;
							arrayIndex++;
						}
					}
				}
				if(k >= 0) {
					cmds2[k][6] |= 1;
					k = -1;
				}
			}
			
			for(k = 0; k < 30; k++) {
				if(opTileSetIndex[k] >= 0) {
					if(sprites[opTileSetIndex[k]] == null || unused3[k] >= 0) {
						cmds2[arrayIndex] = new int[6];
						cmds2[arrayIndex][0] = 3;
						cmds2[arrayIndex][1] = 4 + k / 30;
						cmds2[arrayIndex][2] = k % 30;
						cmds2[arrayIndex][3] = opTileSetIndex[k];
						cmds2[arrayIndex][4] = -1;
						cmds2[arrayIndex][5] = 9;
						arrayIndex++;
					}
				}
			}

			k = -1;
			for(int row = 0; row < 30; row++) {
				for(int col = 0; col < 10; col++) {
					for(int slot = 0; slot < 3; slot++) {
						if(animData[row][col][slot] >= 0 && unused4[row][col][slot]) {
							cmds2[arrayIndex] = new int[7];
							cmds2[arrayIndex][0] = 9;
							// Rows 0 to 29 become 9 to 38 in field 1.
							cmds2[arrayIndex][1] = row + 0x09;
							cmds2[arrayIndex][2] = col;
							cmds2[arrayIndex][3] = animData[row][col][slot];
							cmds2[arrayIndex][4] = col;
							cmds2[arrayIndex][5] = slot;
							cmds2[arrayIndex][6] = 0;
							k = arrayIndex;
							arrayIndex++;
						}
					}
				}
				if(k >= 0) {
					cmds2[k][6] |= 1;
					k = -1;
				}
			}
			
			cmds2[arrayIndex] = new int[2];
			cmds2[arrayIndex][0] = 18;
			cmds2[arrayIndex][1] = 0x8;
			arrayIndex++;
				
			for(k = 30; k < 60; k++) {
				if(opTileSetIndex[k] >= 0) {
					// chunkData is 4 only for slots that held a type-15 entity with params[11] ==
					// 0. Those slots get a type-3 command, and all others a type-15 command.
					if (chunkData[k] == 4) {
						cmds2[arrayIndex] = new int[6];
						cmds2[arrayIndex][0] = 3;
						cmds2[arrayIndex][1] = 4 + k / 30;
						cmds2[arrayIndex][2] = k % 30;
						cmds2[arrayIndex][3] = opTileSetIndex[k];
						cmds2[arrayIndex][4] = 0;
						cmds2[arrayIndex][5] = 4;
					} else {
						cmds2[arrayIndex] = new int[6];
						cmds2[arrayIndex][0] = 15;
						cmds2[arrayIndex][1] = 4 + k / 30;
						cmds2[arrayIndex][2] = k % 30;
						cmds2[arrayIndex][3] = opTileSetIndex[k];
						cmds2[arrayIndex][4] = 0;
					}
					arrayIndex++;
				}
			}

			for(k = 90; k < 120; k++) {
				if(opTileSetIndex[k] >= 0) {
					if(sprites[opTileSetIndex[k]] == null || unused3[k] >= 0) {
						cmds2[arrayIndex] = new int[6];
						cmds2[arrayIndex][0] = 3;
						cmds2[arrayIndex][1] = 4 + k / 30;
						cmds2[arrayIndex][2] = k % 30;
						cmds2[arrayIndex][3] = opTileSetIndex[k];
						cmds2[arrayIndex][4] = -1;
						cmds2[arrayIndex][5] = 2;
						arrayIndex++;
					}
				}
			}
			
			chunkData = null;
			
			// The header type is read as unsigned, 0 to 255, and field 2 doubles it: 5 gives 10.
			// chunkHeader[8] is read signed, and a negative value means there is no second type.
			int unused7 = chunkHeader[0] & 0xFF;
			cmds2[arrayIndex] = new int[6];
			cmds2[arrayIndex][0] = 3;
			cmds2[arrayIndex][1] = 0x12;
			cmds2[arrayIndex][2] = unused7 << 1;
			cmds2[arrayIndex][3] = 0x12;
			cmds2[arrayIndex][4] = chunkHeader[2] & 0xFF;
			cmds2[arrayIndex][5] = 9;
			arrayIndex++;
			
			cmds2[arrayIndex] = new int[3];
			cmds2[arrayIndex][0] = 16;
			cmds2[arrayIndex][1] = unused7;
			cmds2[arrayIndex][2] = 0;
			arrayIndex++;
			
			int unused8 = chunkHeader[8];
			if(unused8 >= 0) {
				cmds2[arrayIndex] = new int[6];
				cmds2[arrayIndex][0] = 3;
				cmds2[arrayIndex][1] = 0x12;
				cmds2[arrayIndex][2] = unused8 << 1;
				cmds2[arrayIndex][3] = 0x13;
				cmds2[arrayIndex][4] = chunkHeader[10];
				cmds2[arrayIndex][5] = 9;
				arrayIndex++;
				
				cmds2[arrayIndex] = new int[3];
				cmds2[arrayIndex][0] = 16;
				cmds2[arrayIndex][1] = unused8;
				cmds2[arrayIndex][2] = 1;
				arrayIndex++;
			}
		
			for(k = 0; k < Entity.spawnTypes.length; k++) {
				byte unused10 = Entity.spawnTypes[k]; 
				// Spawn types equal to either header type were emitted above. The last field of
				// each type-16 command (0, 1 or 2) tells the three cases apart.
				if((unused10 != unused7 && unused10 != unused8)) {
					cmds2[arrayIndex] = new int[6];
					cmds2[arrayIndex][0] = 3;
					cmds2[arrayIndex][1] = 0x12;
					cmds2[arrayIndex][2] = unused10 << 1;
					cmds2[arrayIndex][3] = -1;
					cmds2[arrayIndex][4] = 0;
					cmds2[arrayIndex][5] = 9;
					arrayIndex++;
	
					cmds2[arrayIndex] = new int[3];
					cmds2[arrayIndex][0] = 16;
					cmds2[arrayIndex][1] = unused10;
					cmds2[arrayIndex][2] = 2;
					arrayIndex++;
				}
			}
		}

        for(k = 0; k < commands.length; k++) {
        	cmds2[arrayIndex + k] = commands[k];
        }

        if(playerMode2) {
        	// These writes go into the first array copied from commandQueue[7]. cmds2 holds that
        	// same array, not a copy, so the stored queue entry changes too. commandQueue[7] must
        	// hold at least one command of three or more fields.
        	cmds2[arrayIndex][1] = 7 + blockIndex2;
        	cmds2[arrayIndex][2] = 7 + blockIndex2;
        }

        startScript(cmds2, true, 50, 100);
        settleMemory();

    }
	
	private static void reloadSprites2() {

	    sprites[10] = null;
	    sprites[11] = null;
	
	    loadSpriteAt(6, 11, 1, -1, 9, sprites);
	    loadSpriteAt(6, 10, 0, -1, 9, sprites);	
	    // Afterwards sprite 11 holds the same frame arrays as sprite 10.
	    loadSpriteFrames(10, 11, 12, true);
	
	    int[] unused7 = new int[10];
		int k;
		int loaded;
	    for(k = 0; k < unused7.length; k++) {
	    	unused7[k] = -1;
	    }
	    // Values in Entity.primarySlots and secondarySlots must lie in 0 to 9. Only the columns
	    // they name are processed.
	    for(k = 0; k < Entity.primarySlots.length; k++) {
	    	unused7[Entity.primarySlots[k]] = 1;
	    }
	    for(k = 0; k < Entity.secondarySlots.length; k++) {
	    	unused7[Entity.secondarySlots[k]] = 1;
	    }

	   	for(k = 0; k < unused7.length; k++) {
		    if(unused7[k] >= 0) {
		    	loaded = 0;
		    	if(sprites[11] != null && hasTileData(sprites[11], k)) {
		    		loaded = 1;
		    	}
    	    	if(loaded == 0) {
					// currentPathId records the open pack, so it is loaded at most once across all
					// columns.
					if(currentPathId != 16) {
						loadSpawPack("/" + resourceNames[16]);
		    			currentPathId = 16;

	        		}
	    	  		sprites[11].setFrameData(k, readChunk(k));
	        		cursorY4 = k;
	        	}
	    	    if(sprites[11] != null) {
	                sprites[11].setRegion(0, 0, -1, -1, k, 2);
	            }
		
	            if(sprites[10] != null) {
	            	sprites[10].setRegion(0, 0, -1, -1, k, 2);
	            }
	        }
	    }

	    sprites[11].reload();
		sprites[10].reload();
		finishSpriteLoad();

	}
	
	/**
	 * Makes sprites in [startIndex, endIndex) use the frame tables of sprites[groupIndex] by
	 * reference, not by copy. With keep, the range holds sprite indices. Otherwise it holds slot
	 * numbers mapped through opTileSetIndex, and unassigned slots are skipped. A negative
	 * groupIndex does nothing.
	 */
	private static void loadSpriteFrames(int groupIndex, int startIndex, int endIndex, boolean keep) {		
		if(groupIndex >= 0) {
			Sprite unused2 = sprites[groupIndex];
			int k;
			if(unused2.frames == null) {
				unused2.frames = new Image[unused2.frameCount][];
			}
			
			for(k = 0; k < unused2.frameCount; k++) {
				if(unused2.frames[k] == null) {
					// Missing frame groups are created on demand with kind 2 and room for count
					// images.
					unused2.frameKinds[k] = 2;
					unused2.frames[k] = new Image[unused2.count];
				}
			}
			
			// Targets share the group's frame data
			for(k = startIndex; k < endIndex; k++) {
				int unused3;
				Sprite unused4;
				if(keep) {
					unused3 = k;
				} else {
					unused3 = opTileSetIndex[k];
				}
				if(unused3 >= 0) {
					unused4 = sprites[unused3];
					unused4.offsets = unused2.offsets;
					unused4.seeds = unused2.seeds;
					unused4.frames = unused2.frames;
					unused4.frameKinds = unused2.frameKinds;
					unused4.slotRefs = unused2.slotRefs;
					unused4.frameFlags = unused2.frameFlags;
					unused4.delayTimes = unused2.delayTimes;
					unused4.elapsedMs = unused2.elapsedMs;
					unused4.width = unused2.width;
					unused4.count = unused2.count;
					unused4.bounds = unused2.bounds;
					unused4.lastIndex = unused2.lastIndex;
					unused4.frameCount = unused2.frameCount;
					unused4.anchor = unused2.anchor;
					unused4.palette = unused2.palette;
					unused4.alpha = unused2.alpha;
					unused4.matrix = unused2.matrix;
					unused4.mode = unused2.mode;
				}
			}			
		}

	}
	
    private static int assignSlots(byte[] dstSlots, int unused5, byte[][][] unused4, Entity[] list) {
    	return assignGroupSlots(dstSlots, null, unused5, unused4, list);
    }

    /**
     * Only type-34 entries with params[7] == 0 get a slot. No entry may be null.
     */
    private static int assignSpecialSlots(byte[] dstSlots, int unused5, byte[][][] unused4, Entity[] list) {
    	int k;
		for(k = 0; k < list.length; k++) {
    		if(list[k].type == 34) {
    			if(list[k].params[7] == 0) {
    				unused5 = assignSlot(dstSlots, null, unused5, unused4, list[k]);
        		}
        	}
        }
        return unused5;
    }

    private static int assignGroupSlots(byte[] dstSlots, byte[] unused6, int unused5, byte[][][] unused4, Entity[] list) {
		int k;
		for(k = 0; k < list.length; k++) {
			unused5 = assignSlot(dstSlots, unused6, unused5, unused4, list[k]);
		}
		return unused5;
	}

	/**
	 * Returns the next sprite index to hand out. A slot takes an index only if it has none yet.
	 * The counter then moves to the next empty sprite, checking only below 60. A tile entry keeps
	 * its first value.
	 */
	private static int assignSlot(byte[] dstSlots, byte[] unused6, int unused5, byte[][][] unused4, Entity e) {
	
		int row2, col2;
		int typeIndex;
		int slotIndex;
	
		// Entities with params[0] of 8 or 26 take no slot.
		if(e.params[0] == 8) {
			return unused5;
		} else if(e.params[0] == 26) {
			return unused5;
		} else if(e.params[0] == 6 && e.type == 0) {
			typeIndex = slotTypeIndex(e);
			col2 = -1;
			for(int k = 0; k < 9; k++) {
				int outerIndex;
				int row;
				switch(k) {
					case 0:
						outerIndex = 0;
						row = e.params[2];
						break;
					case 1:
						outerIndex = 0 + Entity.rowOffsets[5]; 
						if((Entity.stateFlags & 0x80) != 0) {
							row = 7;
						} else {
							row = 3;
							if((Entity.stateFlags & 0x400) != 0) {
								col2 = 7;
							}
						}
						break;
					default:
						// Steps 2 to 8 read rowOffsets[0..6] and primarySlots[0..13]. The first
						// seven entries give rows, and the next seven give second columns. A
						// negative offset skips the step.
						outerIndex = 0 + Entity.rowOffsets[k - 2]; // 2-8 - 2 = 0-6
						row = Entity.primarySlots[k - 2];
						col2 = Entity.primarySlots[k - 2 + 7];
						break;
				}
				
				if(outerIndex >= 0) {
					// These entities use slots from 60 up and tile rows from 30 up.
					outerIndex += 60;
					if(dstSlots[outerIndex] < 0) {
						dstSlots[outerIndex] = (byte)(unused5++);
						while(unused5 < 60) {
							if(sprites[unused5] == null) {
								break;
							} else {
								unused5++;
							}
						}
					}
					if(unused4[outerIndex - 30][row][typeIndex] < 0) {
						unused4[outerIndex - 30][row][typeIndex] = dstSlots[outerIndex];
					}
					if(col2 >= 0) {
						if(unused4[outerIndex - 30][col2][typeIndex] < 0) {
							unused4[outerIndex - 30][col2][typeIndex] = dstSlots[outerIndex];
						}
					}
				}
			}
		}
		else {
			// params[0] from 4 to 7 picks a block of 30 slots. For example, params[0] 5 and
			// params[1] 7 give slot 37.
			slotIndex = (e.params[0] - 4) * 30 + e.params[1];
			if(dstSlots[slotIndex] < 0) {
				dstSlots[slotIndex] = (byte)(unused5++);
				while(unused5 < 60) {
					if(sprites[unused5] == null) {
						break;
					} else {
						unused5++;
					}
				}
			}				
			if(e.type == 1 || e.type == 0) {
				row2 = e.params[1];
				if(e.params[0] == 6) {
					row2 += 30;
				}
				col2 = e.params[2];
				typeIndex = slotTypeIndex(e);
				if(unused4[row2][col2][typeIndex] < 0) {
					unused4[row2][col2][typeIndex] = dstSlots[slotIndex];
				}
			} else if(e.type == 5) {
				int params3 = e.params[3];
				row2 = getFrameValue(params3, 2);
				if(e.params[0] == 6) {
					row2 += 30;
				}
				col2 = getFrameValue(params3, 4);
				typeIndex = slotTypeIndex(e);
				if(unused4[row2][col2][typeIndex] < 0) {
					unused4[row2][col2][typeIndex] = dstSlots[slotIndex];
				}
			} else if(e.type == 15 && unused6 != null) {
				if(e.params[11] == 0) {
					unused6[slotIndex] = 4;
				}
			}
		}
		
		return unused5;
	}

	/**
	 * For each row 0 to 29 and each layer, only the first column marked -2 is handled. If the row
	 * has a sprite, that sprite goes to clearUnusedTiles; otherwise only that entry becomes -1.
	 */
	private static void clearPendingSlots() {
		int k2;
		int k;
        for(k = 0; k < 30; k++) {
        	for(k2 = 0; k2 < 3; k2++) {
        		for(int i = 0; i < animData[k].length; i++) {
        			if(animData[k][i][k2] == -2) {
        				if(opTileSetIndex[k] >= 0) {
        					clearUnusedTiles(animData[k], sprites[opTileSetIndex[k]], k2);
        				} else {
        					animData[k][i][k2] = -1;
        				}
        				break;
        			}
        		}
        	}
	    }	
	}
	
	/**
	 * The result is the third index of 60x10x3 tables, so for entities reaching assignSlot it must
	 * be 0 to 2. Unlisted types give 0.
	 */
	static int slotTypeIndex(Entity e) {
		int idx = -1;
		if(e.type == 5) {
			int p3 = e.params[3];
			return getFrameValue(p3, 3);
		} else if(e.type == 1) {
			idx = 13;
		} else if(e.type == 3) {
			idx = 6;
		} else if(e.type == 0) {
			idx = 3;
		}
		if(idx >= 0) {
			return e.params[idx];
		}
		return 0;
	}
	
	/**
	 * Types not listed give 0 without reading a parameter.
	 */
	static int typeSlotIndex(Entity e) {
		int idx = -1;
		switch(e.type) {
			case 12: {
				idx = 10;
				break;
			}
			case 17: {
				idx = 9;
				break;
			}
			case 10: {
				idx = 9;
				break;
			}
			case 13:
			case 61: {
				idx = 12;
				break;
			}
			case 11: {
				idx = 9;
				break;
			}
			case 15: {
				idx = 16;
				break;
			}
			case 21: {
				idx = 17;
				break;
			}
			case 62:	{
				idx = 13;
				break;
			}
			case 63: {
				idx = 12;
				break;
			}
			case 302:	{
				idx = 8;
				break;
			}
			case 20:	{
				idx = 9;
				break;
			}
		}
		
		if(idx >= 0) {
			return e.params[idx];
		} else {
			return 0;
		}
	}

}
