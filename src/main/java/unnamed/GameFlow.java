/*
 * Drives the game screen as a state machine. update advances a byte state once per frame from list
 * selections, key presses and progress reported by StageMap, Player, GameObject and Mission, and
 * render draws whatever the current state shows. Menu states build their list with initList or
 * initListAt before switching, so pollSelection reads the right items; returns to the pause menu
 * pass a cursor index that points back at the entry just left. pause either opens the pause menu
 * during play or saves the state and shows a suspend prompt, which isTransitionDone later undoes
 * through restoreList. enter must load the arrow and equip assets before the menus render, and
 * exit frees the stage and objects.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameFlow extends GameScreen {
	
	/**
	 * Numeric cases with no named constant, such as 7, 14, 15, 18 to 20 and 23, are part of the
	 * same machine and are used as literals throughout.
	 */
	private byte
		state;
	
	/**
	 * Holds the state to return to after the suspend prompt; only pause writes it and only
	 * isTransitionDone reads it.
	 */
	private byte
		savedState;
	
	private static final byte
		GAME_STATE_ENTER_STAGE = 0,
		GAME_STATE_LOADING = 1,
		GAME_STATE_PLAYING = 2,
		GAME_STATE_PAUSE_MENU = 3,
		GAME_STATE_BATTLE_SPLASH = 4,
		GAME_STATE_STAGE_START = 5,
		GAME_STATE_STAGE_SPLASH = 6,
		GAME_STATE_INGAME_MENU = 8,
		
		GAME_STATE_MODE_SELECT = 9,
		GAME_STATE_NEW_OR_CONTINUE = 10,
		GAME_STATE_STAGE_SELECT = 11,
		GAME_STATE_GAME_RANKING = 16,
		GAME_STATE_HELP = 21,
		
		GAME_STATE_CHALLENGE_SELECT = 24,
		GAME_STATE_CHALLENGE_COMPLETE = 25,
		GAME_STATE_MISSIONS = 27,
		GAME_STATE_MAIN_MENU_CONFIRM = 28,
		GAME_STATE_HIGH_SCORES = 29,
		GAME_STATE_MISSIONS_MENU = 30,
		GAME_STATE_SUSPENDED = 31,
		
		GAME_STATE_QUIT_CHECK = 33;
	
	private static final byte
		ACTION_SETTINGS = 5,
		ACTION_HELP = 6,
		ACTION_MISSIONS = 9,
		ACTION_CAUTION = 41,
		ACTION_RESUME = 42,
		ACTION_MAIN_MENU = 43,
		ACTION_OPEN_KEY_CONFIG = 52;
	
	/**
	 * Value returned by pollSelection that every list state here handles by stepping back to the
	 * screen before it; the pause menu treats it as Resume.
	 */
	private static final int ACTION_ERROR = 1000;
	
	/**
	 * Row 0 holds the item codes and row 1 the same codes negated; a selection indexes row 0.
	 */
	private static final byte[][] difficultyItems = {
			{ 15, 16, 17 },
			{ -15, -16, -17 }
	};

	private static final byte[][] newOrContinueItems = {
			{ 12, 13 },
			{ -12, -13 }
	};
	/**
	 * A selection from the pause menu list indexes row 0 of activeSequence, so entry order defines
	 * which action each index triggers.
	 */
	private static final byte[][]
			shortSequence = {
					{ 42, 43, 5, 6 },
					{ -42, -43, -5, -6 }
			},
			longSequence = {
					{ 42, 43, 5, 6, 9 },
					{ -42, -43, -5, -6, -9 }
			},

			shortSequenceAlt = {
					{ 42, 43, 5, 6 },
					{ -42, -43, -5, -6 }
			},

			longSequenceAlt = {
					{ 42, 43, 5, 6, 9 },
					{ -42, -43, -5, -6, -9 }
			},

			itemSequence = {
					{ 42, 43, 5, 6, ACTION_OPEN_KEY_CONFIG },
					{ -42, -43, -5, -6, -ACTION_OPEN_KEY_CONFIG }
			},

			fullSequence = {
					{ 42, 43, 5, 6, 9, ACTION_OPEN_KEY_CONFIG },
					{ -42, -43, -5, -6, -9, -ACTION_OPEN_KEY_CONFIG }
			};
	
	/**
	 * The pause menu table in use. Each stage entry sets it again, and the pause, options, help,
	 * missions and confirm paths all build their lists from it.
	 */
	private static byte[][] activeSequence = longSequence;
	
	/**
	 * Cursor positions passed to initListAt when returning to the pause menu list from a submenu.
	 */
	private static int
		stepOne = 1,
		stepTwo = stepOne + 1,
		stepThree = stepTwo + 1,
		stepFour = stepThree + 1;
	
	private SpriteSheet sprite = null;
	private Animation equipArrow = null;
	
	/**
	 * Frames left on the stage splash; set to 50 when the splash starts.
	 */
	private int waitFrames = 0;
	
	private static String[] labels = null;
	
	public GameFlow() {
	}
	
	/**
	 * Code 4 starts normal mode and goes straight to the difficulty pick in state 7 when no stage
	 * selection exists, otherwise to new or continue. Code 5 starts challenge mode and code 7
	 * opens missions. Any other code leaves state at 0, so the next update enters the selected
	 * stage.
	 */
	public GameFlow(int code) {
		switch(code) {
			default: break;
			case 4:
				GameObject.fastMode = false;
				if(StageMap.isSelectionEmpty()) {
					state = 7;
					initListAt(14, difficultyItems, 1);
				} else {
					initListAt(-1, newOrContinueItems, 1);
					state = GAME_STATE_NEW_OR_CONTINUE;
				}
				Player.initWeapons();
				break;
				
			case 5:
				GameObject.fastMode = true;
				state = GAME_STATE_CHALLENGE_SELECT;
				Player.initWeapons();
				break;
				
			case 7:
				Mission.start();
				state = GAME_STATE_MISSIONS;
				break;
				
		}
		GameScreen.snd.stop(true);
	}

	/**
	 * Each case reads input or progress for the current state and, where it moves on, builds the
	 * list the next state needs before setting it.
	 */
	public final void update() {
		states: switch(state) {
			default: break;
			
			case GAME_STATE_ENTER_STAGE:
				// Entering a stage also picks the pause table; stage 15 gets the four-entry table
				// without the missions entry.
				StageMap.enterSelected();
				state = GAME_STATE_LOADING;
				activeSequence = !StageMap.isStage15()
					? longSequence
					: shortSequence;
				activeSequence = !StageMap.isStage15()
					? longSequenceAlt
					: shortSequenceAlt;
				return;
			case GAME_STATE_LOADING:
			
				// Load the assets
				if(StageMap.isLoading()) {
					StageMap.advanceLoad();
					return;
				}
				state = GAME_STATE_STAGE_START;
				return;
				
			// Gameplay
			case GAME_STATE_PLAYING:
				// Objects freeze once the stage is finished, and while a quick time game is active
				// it runs in place of the object update.
				if(!StageMap.isFinished()) {
					if(QuickTimeGame.isActive()) {
						QuickTimeGame.update();
					} else {
						GameObject.updateAll();
					}
				}
				Compass.tickFlash();
				
				// When the world goes idle the stage ends on its own. Stage 15 chains into tile
				// 19, an ending stage goes to the unlock check in state 18, and any other stage
				// returns to stage select. The stage is unloaded in all three cases.
				if(GameObject.isIdle()) {
					if(StageMap.isStage15()) {
						StageMap.setCurrentTile(19);
						state = GAME_STATE_ENTER_STAGE;
					} else if(StageMap.isEndingStage()) {
						state = 18;
					} else {
						StageMap.resetSelection();
						state = GAME_STATE_STAGE_SELECT;
						StageMap.updateSelection(true);
					}
					StageMap.unloadStage();
				} else if(Keys.isPressed(Keys.FIRE) && GameObject.canNavigate()) {
					if(GameObject.fastMode) {
						if(Player.recordStageBest()) {
							state = GAME_STATE_CHALLENGE_COMPLETE;
						} else {
							state = GAME_STATE_CHALLENGE_SELECT;
						}
					} else if(!GameObject.isStageFailed()) {
						if(StageMap.isStage14()) {
							state = 18;
						} else {
							StageMap.updateSelection(!GameObject.isStageFailed());
							state = GAME_STATE_STAGE_SELECT;
						}
					} else {
						StageMap.updateSelection(!GameObject.isStageFailed());
						state = GAME_STATE_STAGE_SELECT;
					}
					StageMap.unloadStage();
				}
				
				// 262144 is 0x40000, the right soft key (back).
				if(Keys.isPressed(262144) && !GameObject.isBusy() && !StageMap.isEndingStage() && !StageMap.isStage19()) {
					GameObject.pauseWorld();
					initList(ACTION_CAUTION, activeSequence);
					state = GAME_STATE_PAUSE_MENU;
					GameScreen.snd.stop(false);
				}
				
				if(Keys.isPressed(131072)) return;
				break;
			
			// Sound is stopped again on every frame of the menu. A return of -1 means nothing has
			// been chosen yet. Other values index row 0; with the five-entry table, index 4 yields
			// 9 and opens missions.
			case GAME_STATE_PAUSE_MENU: {
				GameScreen.snd.stop(true);
				int selection;
				switch(selection = pollSelection()) {
					case -1: break;
					case ACTION_ERROR:
						GameObject.resumeWorld();
						state = GAME_STATE_PLAYING;
						Animation.setAllPaused(false);
						break;
					default:
						switch(activeSequence[0][selection]) {
							case ACTION_SETTINGS:
								initOptionsMenu();
								state = 20;
								break;
							case ACTION_HELP:
								resetLanguage();
								state = GAME_STATE_HELP;
								break;
							case ACTION_MISSIONS:
								Mission.start();
								state = GAME_STATE_MISSIONS_MENU;
								break;
							case ACTION_RESUME:
								GameObject.resumeWorld();
								state = GAME_STATE_PLAYING;
								Animation.setAllPaused(false);
								break;
							case ACTION_MAIN_MENU:
								state = GAME_STATE_MAIN_MENU_CONFIRM;
								initListAt(43, GameScreen.altTable, 1);
								break;
							default: break;
						}
						break;
				}
				
				// RIGHT opens the equip screen in state 15, which comes back here when done. It is
				// disabled on stage 15, matching render, which hides the arrow there.
				if(!StageMap.isStage15() && Keys.isPressed(Keys.RIGHT)) {
					state = 15;
					Player.resetEquip();
					return;
				}
				break;
			}
			case GAME_STATE_BATTLE_SPLASH:
				return;
			case GAME_STATE_STAGE_START:
				// Waits for the screen loader. A value of -1 from getNoneValue skips the splash
				// and starts play and music at once; any other value shows action current + 1 of
				// sprite for up to 50 frames.
				if(!GameScreen.isLoading()) {
					int current = StageMap.getNoneValue();
					if(StageMap.getNoneValue() == -1) {
						state = GAME_STATE_PLAYING;
						GameScreen.snd.playTrack(StageMap.getMusicTrack(), true);
						break;
					}
					sprite.createAnimation(current + 1, true, 0);
					waitFrames = 50;
					state = GAME_STATE_STAGE_SPLASH;
					return;
				}
				break;
			case GAME_STATE_STAGE_SPLASH:
				if(waitFrames > 0) waitFrames --;
				// The splash ends when the 50 frames run out or when any key is pressed, whichever
				// comes first.
				if(waitFrames != 0 && !Keys.isAnyPressed()) break;
				state = GAME_STATE_PLAYING;
				GameScreen.snd.playTrack(StageMap.getMusicTrack(), true);
				return;
			// Difficulty pick: indexes 0 to 2 are passed to GameObject.setDifficulty, and fastMode
			// picks the next state.
			case 7: {
				int selection;
				switch(selection = pollSelection()) {
					case 0:
					case 1:
					case 2:
						GameObject.setDifficulty(selection);
						if(GameObject.fastMode) {
							state = GAME_STATE_ENTER_STAGE;
							break states;
						}
						StageMap.resetSelection();
						state = GAME_STATE_STAGE_SELECT;
						StageMap.updateSelection(true);
						break states;
					case ACTION_ERROR:
						if(GameObject.fastMode) {
							state = GAME_STATE_CHALLENGE_SELECT;
							break states;
						}
						state = GAME_STATE_MODE_SELECT;
						initList(-1, GameScreen.baseTableRef);
						break;
					default: break;
				}
				return;
			}
			case GAME_STATE_INGAME_MENU:
				return;
			// Choice 0 is normal play: it goes to the difficulty pick when no selection exists and
			// asks new or continue otherwise. Choice 1 is challenge and choice 2 is missions.
			// Backing out hands control to screen state 8.
			case GAME_STATE_MODE_SELECT:
				switch(pollSelection()) {
					case 0:
						GameObject.fastMode = false;
						if(StageMap.isSelectionEmpty()) {
							state = 7;
							initListAt(14, difficultyItems, 1);
						} else {
							initListAt(-1, newOrContinueItems, 1);
							state = GAME_STATE_NEW_OR_CONTINUE;
						}
						Player.initWeapons();
						break states;
					case 1:
						GameObject.fastMode = true;
						state = GAME_STATE_CHALLENGE_SELECT;
						StageMap.resetCursor();
						Player.initWeapons();
						break states;
					case 2:
						Mission.start();
						state = GAME_STATE_MISSIONS;
						break states;
					case ACTION_ERROR:
						GameScreen.setState(8);
						break;
					default: break;
				}
				return;
			// New asks for confirmation in state 23 first; continue goes straight to stage select
			// with the existing selection.
			case GAME_STATE_NEW_OR_CONTINUE:
				switch(pollSelection()) {
					case 0:
						state = 23;
						initListAt(29, GameScreen.altTable, 1);
						break states;
					case 1:
						state = GAME_STATE_STAGE_SELECT;
						break states;
					case ACTION_ERROR:
						state = GAME_STATE_MODE_SELECT;
						initList(-1, GameScreen.baseTableRef);
						break;
					default: break;
				}
				return;
			case GAME_STATE_STAGE_SELECT:
				StageMap.refreshSelection();
				// Keys.FIRE and 0x20000 both start the selected stage.
				if(Keys.isPressed(Keys.FIRE | 0x20000)) {
					state = GAME_STATE_ENTER_STAGE;
					return;
				}
				// Back returns to mode select with its list rebuilt.
				if(Keys.isPressed(262144)) {
					state = GAME_STATE_MODE_SELECT;
					initList(-1, GameScreen.baseTableRef);
					return;
				}
				// RIGHT opens equip in state 14, which returns to challenge select or stage select
				// depending on fastMode.
				if(Keys.isPressed(Keys.RIGHT)) {
					state = 14;
					Player.resetEquip();
					return;
				}
				break;
			case 14:
				if(Player.updateEquip()) {
					if(GameObject.fastMode) {
						state = GAME_STATE_CHALLENGE_SELECT;
						return;
					}
					state = GAME_STATE_STAGE_SELECT;
					return;
				}
				break;
			case 15:
				if(Player.updateEquip()) {
					initList(ACTION_CAUTION, activeSequence);
					state = GAME_STATE_PAUSE_MENU;
					return;
				}
				break;
			case GAME_STATE_GAME_RANKING:
				// When the ranking finishes it shows the high score list, whose confirm or back
				// keys leave to screen state 3.
				if(Player.updateMenu()) {
					state = GAME_STATE_HIGH_SCORES;
					Player.resetLayout();
					return;
				}
				break;
			case 17:
				return;
			case 18:
				// After the final stage, an unlock first shows the shop in state 19; either way
				// the ranking follows, started with the new high score flag.
				if(Player.tryUnlock()) {
					state = 19;
					return;
				}
				state = GAME_STATE_GAME_RANKING;
				Player.startMenu(Player.isNewHighScore());
				return;
			case 19:
				if(Player.updateShop()) {
					state = GAME_STATE_GAME_RANKING;
					Player.startMenu(Player.isNewHighScore());
					return;
				}
				break;
			// Leaving options saves the settings and puts the cursor on index 2, the settings
			// entry in row 0.
			case 20:
				handleOptionsInput();
				if(Keys.isPressed(262144)) {
					initListAt(ACTION_CAUTION, activeSequence, stepTwo);
					state = GAME_STATE_PAUSE_MENU;
					GameScreen.saveSettings();
					return;
				}
				break;
			// Help scrolls while DOWN or UP is held; back returns with the cursor on index 3, the
			// help entry.
			case GAME_STATE_HELP:
				handleMenuInput();
				Gfx.scrollText(Keys.held(Keys.DOWN), Keys.held(Keys.UP));
				if(Keys.isPressed(262144)) {
					initListAt(ACTION_CAUTION, activeSequence, stepThree);
					state = GAME_STATE_PAUSE_MENU;
					return;
				}
				break;
			case 22:
				return;
			// Confirming a new game moves on to the difficulty pick; choice 1 or back returns to
			// new or continue.
			case 23:
				switch(pollSelection()) {
					case 0:
						state = 7;
						initListAt(14, difficultyItems, 1);
						break states;
					case 1:
					case ACTION_ERROR:
						state = GAME_STATE_NEW_OR_CONTINUE;
						initListAt(-1, newOrContinueItems, 1);
						break;
					default: break;
				}
				return;
			// A stage chosen here goes to the difficulty pick, which enters it directly because
			// fastMode is set. RIGHT sets up the weapons again before equip.
			case GAME_STATE_CHALLENGE_SELECT:
				if(StageMap.updateMenuInput()) {
					state = 7;
					initListAt(14, difficultyItems, 1);
					return;
				}
				if(Keys.isPressed(262144)) {
					state = GAME_STATE_MODE_SELECT;
					initList(-1, GameScreen.baseTableRef);
					return;
				}
				if(Keys.isPressed(Keys.RIGHT)) {
					Player.initWeapons();
					state = 14;
					Player.resetEquip();
					return;
				}
				break;
			case GAME_STATE_CHALLENGE_COMPLETE:
				// Any of the three keys saves the scores before returning to challenge select.
				if(Keys.isPressed(0x20000 | Keys.FIRE | 0x40000)) {
					state = GAME_STATE_CHALLENGE_SELECT;
					Player.saveScores();
					return;
				}
				break;
			case 26:
				return;
			case GAME_STATE_MISSIONS:
				// Stays until the mission screen closes itself, then rebuilds the mode list.
				if(!Mission.isOpen()) {
					state = GAME_STATE_MODE_SELECT;
					initList(-1, GameScreen.baseTableRef);
					return;
				}
				break;
			// Choice 0 leaves to screen state 3; choice 1 or back returns with the cursor on index
			// 1, the main menu entry.
			case GAME_STATE_MAIN_MENU_CONFIRM:
				switch(pollSelection()) {
					case 0:
						GameScreen.setState(3);
						break states;
					case 1:
						initListAt(ACTION_CAUTION, activeSequence, stepOne);
						state = GAME_STATE_PAUSE_MENU;
						break states;
					case ACTION_ERROR:
						initListAt(ACTION_CAUTION, activeSequence, stepOne);
						state = GAME_STATE_PAUSE_MENU;
						break;
					default: break;
				}
				return;
			case GAME_STATE_HIGH_SCORES:
				if(Keys.isPressed(0x20000 | Keys.FIRE | 0x40000)) {
					GameScreen.setState(3);
					return;
				}
				break;
			case GAME_STATE_MISSIONS_MENU:
				if(!Mission.isOpen()) {
					// Index 4 is the missions entry in the five-entry tables.
					initListAt(ACTION_CAUTION, activeSequence, stepFour);
					state = GAME_STATE_PAUSE_MENU;
					return;
				}
				break;
			case GAME_STATE_SUSPENDED:
				// The result is not needed here, because isTransitionDone restores the saved state
				// itself once it completes.
				isTransitionDone();
				break;
			case GAME_STATE_QUIT_CHECK:
				return;
		}
	}
	
	/**
	 * Draws the state that update last set; states with nothing to show return at once.
	 */
	public final void render(Graphics g) {
		switch(state) {
			
			case GAME_STATE_ENTER_STAGE:
			case GAME_STATE_LOADING:
			case GAME_STATE_STAGE_START:
				if(StageMap.isLoading()) StageMap.drawLoading(g);
				return;
			case GAME_STATE_PLAYING:
				drawBackground(g);
				return;
				
			case GAME_STATE_PAUSE_MENU:
				GameScreen.drawTitle(g);
				drawDefaultList(g);
				// The equip arrow is hidden on stage 15, where RIGHT does not open equip.
				if(!StageMap.isStage15()) {
					equipArrow.paint(g, 0, 0);
				}
				GameScreen.setSoftKeys(0, 1);
				GameScreen.renderSoftKeys(g);
				return;
			case GAME_STATE_BATTLE_SPLASH:
				return;
			case GAME_STATE_STAGE_SPLASH:
				g.setColor(16777215);
				Gfx.fillRect(g, 0, 0, 235, Constants.screenHeight);
				return;
				
			case 7:
			case GAME_STATE_INGAME_MENU:
			case GAME_STATE_MODE_SELECT:
			case GAME_STATE_NEW_OR_CONTINUE:
			case 23:
			case GAME_STATE_MAIN_MENU_CONFIRM:
				GameScreen.drawTitle(g);
				drawDefaultList(g);
				GameScreen.renderSoftKeys(g);
				return;
				
			case GAME_STATE_STAGE_SELECT:
				GameScreen.drawTitle(g);
				StageMap.paintMenu(g);
				equipArrow.paint(g, 0, 0);
				GameScreen.setSoftKeys(0, 1);
				GameScreen.renderSoftKeys(g);
				return;
				
			case 14:
			case 15:
				GameScreen.drawTitle(g);
				Player.drawEquip(g);
				return;
				
			case GAME_STATE_GAME_RANKING:
				GameScreen.drawTitle(g);
				Player.drawMenu(g);
				GameScreen.setSoftKeys(0, 1);
				GameScreen.renderSoftKeys(g);
				return;
			case 18:
				return;
			case 19:
				GameScreen.drawTitle(g);
				Player.drawShop(g);
				return;
				
			case 20:
				GameScreen.drawTitle(g);
				drawDefaultList(g);
				drawOptionsMenu(g);
				GameScreen.renderSoftKeys(g);
				return;
			case GAME_STATE_HELP:
				drawHelpScreen(g);
				GameScreen.renderSoftKeys(g);
				return;
			case 22:
				return;
				
			case GAME_STATE_CHALLENGE_SELECT:
				GameScreen.drawTitle(g);
				StageMap.paintStageMenu(g);
				equipArrow.paint(g, 0, 0);
				GameScreen.setSoftKeys(0, 1);
				GameScreen.renderSoftKeys(g);
				return;
				
			case GAME_STATE_CHALLENGE_COMPLETE:
				GameScreen.drawTitle(g);
				StageMap.paintStageDetail(g);
				GameScreen.setSoftKeys(0, 1);
				GameScreen.renderSoftKeys(g);
				return;
			case 26:
				return;
				
			case GAME_STATE_MISSIONS:
			case GAME_STATE_MISSIONS_MENU:
				GameScreen.drawTitle(g);
				GameScreen.drawLabel(g, 9, 117, Constants.screenWidth >> 1);
				GameScreen.setSoftKeys(-1, 1);
				Mission.render(g, 60);
				Player.drawScoreList(g);
				GameScreen.renderSoftKeys(g);
				return;
				
			case GAME_STATE_HIGH_SCORES:
				GameScreen.drawTitle(g);
				Player.drawScoreList(g);
				GameScreen.setSoftKeys(0, 1);
				GameScreen.renderSoftKeys(g);
				return;
				
			case GAME_STATE_SUSPENDED:
				renderTransition(g);
				break;
			case GAME_STATE_QUIT_CHECK:
				return;
			default: break;
		}
	}
	
	/**
	 * Frees the stage and objects before asking for garbage collection, so the next game reloads
	 * them.
	 */
	public final void exit() {
		StageMap.unloadStage();
		GameObject.unloadAll();
		System.gc();
	}
	
	/**
	 * Takes the arrow from the first sheet in the file, then loads the equip assets and tips.
	 * render paints equipArrow in the pause, stage select and challenge states, so enter must run
	 * before those states are drawn.
	 */
	public final void enter() {
		equipArrow = SpriteSheet.loadAll("/equip_arrow.dat")[0].createAnimation(0, true, 0);
		Player.loadEquipAssets();
		StageMap.loadTips();
	}

	/**
	 * Layers are drawn back to front, with the HUD, flash and results last. Once the stage is
	 * finished, only the map and HUD remain.
	 */
	private static void drawBackground(Graphics g) {
		StageMap.paintMap(g);
		if(StageMap.isFinished()) {
			GameObject.drawHud(g);
			return;
		}
		GameObject.drawGroundLayer(g);
		GameObject.drawUpperLayer(g);
		Effects.paintAll(g);
		Compass.paint(g);
		StageMap.paintBorders(g);
		QuickTimeGame.render(g);
		GameObject.drawHud(g);
		StageMap.paintFlash(g);
		GameObject.drawResults(g);
	}
	
	// Rebuilds the list for the state restored after the pause menu
	private void restoreList() {
		// Needed because the suspend prompt built its own list in place of the current one; each
		// state gets the list its own entry path built, such as item 29 of altTable for state 23.
		switch(state) {
			case GAME_STATE_PAUSE_MENU: initList(ACTION_CAUTION, activeSequence); return;
			case 7: initListAt(14, difficultyItems, 1); return;
			case GAME_STATE_INGAME_MENU: initListAt(44, GameScreen.altTable, 1); return;
			case GAME_STATE_MODE_SELECT: initList(-1, GameScreen.baseTableRef); return;
			case GAME_STATE_NEW_OR_CONTINUE: initListAt(-1, newOrContinueItems, 1); return;
			case 14:
			case 15: Player.resetEquip(); return;
			case 20: initOptionsMenu(); return;
			case 23: initListAt(29, GameScreen.altTable, 1); return;
			case GAME_STATE_MAIN_MENU_CONFIRM: initListAt(43, GameScreen.altTable, 1); return;
			case GAME_STATE_HIGH_SCORES: Player.resetLayout(); break;
			default: break;
		}
	}
	
	/**
	 * Does nothing but stop sound when the state is already the pause menu or the prompt, so
	 * savedState is never overwritten with the prompt state. During play that may pause, it opens
	 * the pause menu directly. Any other state, including busy play, is saved and replaced by the
	 * prompt built from keyPattern.
	 */
	public final void pause() {
		GameScreen.snd.stop(true);
		if(state != GAME_STATE_PAUSE_MENU && state != GAME_STATE_SUSPENDED) {
			switch(state) {
				case GAME_STATE_PLAYING:
					if(!GameObject.isBusy() && !StageMap.isEndingStage() && !StageMap.isStage19()) {
						GameObject.pauseWorld();
						initList(ACTION_CAUTION, activeSequence);
						state = GAME_STATE_PAUSE_MENU;
						return;
					}
					break;
				default: break;
			}
			initList(ACTION_CAUTION, keyPattern);
			savedState = state;
			state = GAME_STATE_SUSPENDED;
			return;
		}
	}
	
	public final void renderTransition(Graphics g) {
		GameScreen.drawTitle(g);
		drawDefaultList(g);
		GameScreen.setSoftKeys(0, 1);
		GameScreen.renderSoftKeys(g);
	}
	
	/**
	 * Stays in the prompt until item 0 is chosen, pollSelection returns 1000, or FIRE, 0x20000 or
	 * 0x40000 is pressed. It then restores savedState and rebuilds that state's list.
	 */
	public final boolean isTransitionDone() {
		int selection;
		if((selection = pollSelection()) != 0 && selection != ACTION_ERROR && !Keys.isPressed(Keys.FIRE | 0x20000 | 0x40000)) {
			return false;
		}
		state = savedState;
		restoreList();
		return true;
	}
	
	public final void resume() {}
}
