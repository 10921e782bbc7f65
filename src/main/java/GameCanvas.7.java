/*
 * Runs one frame of a two-sided fight screen. Each call frees unrelated images, loads the fight
 * art, draws the command menu, two HP bars and two gauges, then advances the gauge timers and
 * whichever attack, dodge or counter sequence is under way. All progress is kept in fields and in
 * eventFlags 72 to 80, so the method must be called once per frame and each call continues where
 * the last one stopped. Gauges refill on wall-clock intervals, while attack sequences advance one
 * step per call and apply damage on a chosen frame. Clearing eventFlags[76] makes the next call
 * restart the fight from full bars.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements   Runnable{
	public byte pendingAction = -1;
    /**
     * Set once command 4 resolves, so a repeated command 4 neither drains the right gauge again
     * nor rolls the dodge chance again. Cleared when the following attack, dodge or counter
     * sequence ends.
     */
    public boolean confirmPending = false;
    public boolean paused2 = false;
    /**
     * Counts calls while the left gauge stays above 26. It also makes the left gauge border flash
     * while it is between 1 and 9. Reset to 0 whenever a sequence ends.
     */
    public int comboCount = 0;
    /**
     * Added to 18 to give the width of the skill highlight: 34 pixels with the default of 16.
     */
    public byte charWidth = 16;
    /**
     * Clip size for screenGraphics. The clip on g uses a hard-coded 176 by 208 instead.
     */
    public static int screenWidth = 176; 
    public static int screenHeight = 204; 
    public boolean[] flags;
    public static int currentTrack = -1;
    public byte bonus;
    public byte counter = 0;
    public boolean attackFailed = false;
    public boolean counterHit = false;
    public boolean counterFlag = false;
    /**
     * Battle state lives in indexes 72 to 80. 72 means a command is resolving, 73 the counter blow
     * has landed, 74 a dodge is playing, 75 a counter is playing, and 76 the fight is set up. 77
     * and 78 mean the right and left gauges are full. 79 and 80 mean the impact frame of boxSprite
     * or effectF has been reached.
     */
    public static boolean[] eventFlags;
    public boolean showTimer = false;
    /**
     * Menu highlight y. It is 9 on the first row and 25 on the second row, and 25 also opens the
     * skill submenu.
     */
    public byte attackButtonY = 9;
    /**
     * X position of the skill submenu highlight.
     */
    public byte dialY = 25;
    public boolean actionPending = false;
    /**
     * True while an attack sequence, dodge or counter driven by the left gauge plays. It stops
     * both gauges from charging.
     */
    public boolean bettingLocked = false;
    public boolean hovering = false;
    /**
     * Cleared when enemyHp reaches zero. This stops the left gauge from charging and stops effectF
     * from returning to its idle sequence.
     */
    public boolean loaded;
    /**
     * Cleared when barLength reaches zero. This stops the left gauge from charging and stops
     * boxSprite from returning to its idle sequence.
     */
    public boolean finished;
    public byte counterFrame;
    public byte attackBonus;
    /**
     * Read here as 0 and 1 for the two attacks, 2 to leave, 3 to try a counter and 4 to try a
     * dodge.
     */
    public byte battleCommand;
    /**
     * Value of the HP strip drawn with the true side flag. It starts at 75 and is lowered by
     * commands 0 and 1 and by a counter.
     */
    public byte barLength;
    /**
     * Value of the gauge drawn with the true side flag, from 0 to 52. A sequence costs 26 from it.
     */
    public byte barPhase;
    /**
     * Counts frames after impact. Damage is applied on one chosen value, and the sequence ends at
     * 6.
     */
    public byte hitFrame;
    public long now;
    public long elapsedTime;
    /**
     * Wall-clock times that pace the right gauge every 1000 ms and the left gauge every 900 ms.
     */
    public long lastPlayerTick;
    public byte enemyHp;
    public byte enemyGauge;
    public static int nextScene = 0;
    public static Graphics screenGraphics;
    public Animation effectF;
    public Animation boxSprite;
    public static Image overlayImage;
    public static Image fightImage;
    /**
     * Used here only through modulo for border flashing. It is not advanced in this method.
     */
    public static long frameCounter3;
    

    // Draws the fight screen and advances the fight by one frame.
    public final void paintBattle(Graphics g, int i, int i1, int i2, int i3, int i4, int i5) {
        // Outside scene 7, sprites 0 and 10 are dropped along with 12, 13 and the overlay, which
        // frees memory before the fight art loads.
        if(nextScene != 7) {
            if(GameAssets.sprites[0] != null) {
                GameAssets.sprites[0] = null;
            }

            if(GameAssets.sprites[10] != null) {
                GameAssets.sprites[10] = null;
            }
        }

        if(GameAssets.sprites[12] != null) {
            GameAssets.sprites[12] = null;
        }

        if(GameAssets.sprites[13] != null) {
            GameAssets.sprites[13] = null;
        }

        if(overlayImage != null) {
            overlayImage = null;
        }

        clearImageCache();
        System.gc();

        try {
            if(GameAssets.sprites[18] == null) {
                // The fight art is loaded only when missing, so after the first frame this block
                // costs nothing.
                GameAssets.sprites[18] = Image.createImage("/res/pic/18.png");
            }

            if(GameAssets.sprites[19] == null) {
                // Slot 19 shares the same image object as slot 18 rather than loading it again.
                GameAssets.sprites[19] = GameAssets.sprites[18];
            }

            if(fightImage == null) {
                fightImage = Image.createImage("/res/pic/35.png");
            }
        } catch (Exception e1) {
            // A load failure is only logged, and drawing continues with whatever images are
            // present.
            System.out.println("v600---1");
        }

        int i6 = 0;
        int i7 = 0;
        // These two flags skip the whole fight frame, but only after the image freeing and loading
        // above have already run.
        if(flags[4] || flags[7]) {
            return;
        }
         // Seeded from the clock on every call. It supplies the dodge and counter chances and the
         // damage spread.
         Random random = new Random(System.currentTimeMillis());
        hovering = false;
        // Runs on the first call, and again after command 2 clears flag 76. It sets both HP values
        // to 75, both gauges to 0, and clears every sequence flag.
        if(!eventFlags[76]){
        	effectF.setSequence(2);
            boxSprite.setSequence(2);
            enemyHp = 75;
            barLength = 75;
            enemyGauge = 0;
            barPhase = 0;
            

            attackButtonY = 9;
            bettingLocked = false;
            confirmPending = false;
            actionPending = false;
            finished = true;
            loaded = true;
            eventFlags[72] = false;
            eventFlags[73] = false;
            eventFlags[74] = false;
            eventFlags[75] = false;
            eventFlags[77] = false;
            eventFlags[78] = false;
            eventFlags[79] = false;
        }
        
             eventFlags[76] = true;
             //Reset the clip and draw the frame
            g.setClip(0, 0, 176, 208);
            this.drawBorderGrid(3, 4, 110, 2, g);
            
            g.setClip(0, 0, 176, 208);

            /**攻击/技能菜单**/
            g.setColor(0, 182, 157);
            // The highlight box sits behind whichever of the two rows attackButtonY points at.
            g.fillRect((int)(120), (int)(attackButtonY), (int)(45), (int)(16));
            g.setColor(16777215);
            g.drawString("攻击", (int)(127), (int)(8), 20);
            g.drawString("技能", (int)(127), (int)(24), 20);
            g.setColor(16777215);
            if(attackButtonY == 25) {
                this.drawBorderGrid(2, 7, 0, 18, g);
                g.setClip(0, 0, 176, 208);
                g.setColor(0, 182, 157);
                // The highlight x comes from dialY, so moving the submenu cursor only changes
                // dialY.
                g.fillRect((int)(dialY), (int)(27), (int)(18 + charWidth), (int)(18));
                g.setColor(16777215);
                g.drawString("重拳", (int)(10), (int)(27), 20);
                g.drawString("反击", (int)(76), (int)(27), 20);
                g.drawString("闪避", (int)(43), (int)(27), 20);
                
            }
            g.setColor(16777215);


            /**HP bars**/
           g.fillRect(0, 198, 75, 6);
           g.fillRect(101, 198, 75,6);
           // Both HP strips share identical geometry and differ only in the value and the side
           // flag passed.
           this.drawGradientStrip(255, 255, 0, 256, 0, 256, screenGraphics, 9, barLength, 6, 0, 198, true);
           this.drawGradientStrip(255, 255, 0, 256, 0, 256, screenGraphics, 9, enemyHp, 6, 0, 198, false);
            g.setColor(16777215);
           /**gauge bars**/
            g.fillRect(0, 188, 52,6);
            g.fillRect(124, 188, 52,6);
            g.setColor(16776960);
            // Makes the left gauge border red on every third frame while comboCount is between 1
            // and 9.
            if(frameCounter3 % 3L == 0L) {
                if(comboCount > 0 && comboCount < 10) {
                    g.setColor(16711680);
                }
              
            }
            g.drawRect(0, 187, 54, 8);
            g.setColor(16777215);
            this.drawGradientStrip(0, 255, 255, 256, 0, 256, screenGraphics, 15, barPhase, 6, 0, 188, true);
           this.drawGradientStrip(0, 255, 255, 256, 0, 256, screenGraphics, 15, enemyGauge, 6, 0, 188, false);
            g.setColor(16776960);
            g.drawRect((int)(0), (int)(198), (int)(75), (int)(6));
            g.drawRect((int)(101), (int)(198), 75, 6);
            now = System.currentTimeMillis();
            // Once per second the right gauge gains 13, so from empty it is full after four ticks:
            // 13, 26, 39, 52. It is clamped to 52 and flag 77 marks it full. While a command
            // resolves or a sequence runs, the gauge neither grows nor is clamped.
            if(now - elapsedTime >= 1000L) {
                if(enemyGauge < 52 && !bettingLocked && !eventFlags[72] && !actionPending) {
                    enemyGauge = (byte)(enemyGauge + 13);
                    eventFlags[77] = false;
                } else if(enemyGauge >= 52) {
                    eventFlags[77] = true;
                    enemyGauge = 52;
                }

                elapsedTime =now;
            }


            // The full right gauge flashes red on 7 of every 16 frames, but not while a command is
            // resolving.
            if(frameCounter3 % 16L > 8L && eventFlags[77] && !eventFlags[72]) {
            	g.setColor(16711680);
            }

            g.drawRect((int)(124), (int)(188), (int)(52), (int)(6));
            g.setColor(16776960);

            // Every 900 ms the left gauge gains 10 while idle, so from empty it goes 10, 20, 30,
            // 40, 50, then 60 clamped to 52. The clamp and flag 78 are checked on every tick, even
            // when nothing was added.
            if(now - lastPlayerTick >= 900L) {
                if(!actionPending && finished && loaded && !bettingLocked) {
                    barPhase = (byte)(barPhase + 10);
                }

                if(barPhase < 52) {
                    eventFlags[78] = false;
                } else {
                    eventFlags[78] = true;
                    barPhase = 52;
                }

                lastPlayerTick = now;
            }

            if(frameCounter3 % 16L > 8L && eventFlags[78]) {
            	g.setColor(16711680);
            }

            g.drawRect((int)(0), (int)(188), (int)(52), (int)(6));
          
           screenGraphics.setClip(0, 0, screenWidth, screenHeight);
           // effectF is mirrored and drawn at x 108, facing boxSprite at x 68.
           effectF.flip = true;
           effectF.setPosition((int)(108), (int)(134));
           boxSprite.setPosition((int)(68), (int)(134));
           effectF.draw();
           boxSprite.draw();
           // Command 4 costs 26 from the right gauge and adds 3 to attackBonus. It then has a
           // one-in-three chance of arming the dodge through flag 74, otherwise it sets
           // counterHit. Setting confirmPending blocks both the cost and the roll until the
           // sequence ends.
           if(battleCommand == 4 && actionPending) {
                eventFlags[72] = true;
                attackBonus = 3;
                actionPending = false;
                if(!confirmPending) {
                    enemyGauge = (byte)(enemyGauge - 26);
                }

                if(Math.abs(random.nextInt()) % 3 == 0 && !confirmPending) {
                    eventFlags[74] = true;
                    eventFlags[75] = false;
                } else {
                    counterHit = true;
                }

                confirmPending = true;
            } else if(battleCommand == 3 && actionPending) {
                eventFlags[72] = true;
                actionPending = false;
                enemyGauge = (byte)(enemyGauge - 52);
                if(Math.abs(random.nextInt()) % 2 == 0) {
                    eventFlags[75] = true;
                    eventFlags[74] = false;
                } else {
                    attackFailed = true;
                }
            }

            // Once the left gauge passes 26, its side locks in an attack. After more than 15 such
            // frames it pays 26, or 39 when frameCounter3 % 20 is above 7. For example 52 becomes
            // 26 or 13, which drops below 27 and ends this block while the lock stays on.
            if(barPhase > 26 && !actionPending) {
                bettingLocked = true;
                if(comboCount > 15) {
                    boxSprite.setSequence(0);
                    barPhase = (byte)(barPhase - 26);
                    if(frameCounter3 % 20L > 7L) {
                        barPhase = (byte)(barPhase - 13);
                    }
                }

               ++comboCount;
            }
            
            if(actionPending && !bettingLocked && !eventFlags[74] && !eventFlags[75]) {
                switch(battleCommand) {
                case 0:
                    // effectF is restarted when its animation ends, and its frame 2 is the impact
                    // frame. Until that frame, hitFrame stays at 0.
                    if(effectF.finished) {
                        effectF.setSequence(2);
                    }

                    if(effectF.frameIndex == 2) {
                        eventFlags[80] = true;
                    }

                    if(barLength > 0) {
                        if(!eventFlags[80]) {
                            hitFrame = 0;
                            break;
                        }

                        this.drawSprite( screenGraphics, 1, 1, true);
                        if(hitFrame == 0 && !counterFlag) {
                            // Damage is applied on the first impact frame only: 5 to 7 plus
                            // attackBonus and counter. For example 5 + 1 + 3 + 0 = 9 right after a
                            // dodge attempt. No damage is applied when counterFlag is set; the
                            // dodge text shows instead.
                            barLength = (byte)(barLength - (5 + Math.abs(random.nextInt()) % 3 + attackBonus + counter));
                        }

                        boxSprite.setSequence(6);
                        ++hitFrame;
                        if(counterFlag) {
                            boxSprite.setSequence(4);
                            screenGraphics.setColor(16776960);
                            screenGraphics.drawString("闪避", 56, 70, 20);
                        }

                        // After six impact frames the strike ends, and the bonus from command 4 is
                        // used up.
                        if(hitFrame == 6) {
                            counterFlag = false;
                            hitFrame = 0;
                            eventFlags[80] = false;
                            boxSprite.setSequence(2);
                            actionPending = false;
                           attackBonus = 0;
                        }
                    } else {
                        // With barLength at zero, boxSprite drops to y 129 in sequence 5. Clearing
                        // finished stops boxSprite from returning to idle at the end of the frame.
                        finished = false;
                        hitFrame = 0;
                        eventFlags[80] = false;
                        actionPending = false;
                       attackBonus = 0;
                        effectF.setSequence(2);
                        boxSprite.setPosition((int)(68), (int)(129));
                        boxSprite.setSequence(5);
                    }
                    break;
                
               
                case 1:
                    if(effectF.finished) {
                        effectF.setSequence(2);
                    }

                    // Same flow as case 0, but impact comes on frame 6 and the damage is 10 to 16
                    // plus attackBonus and counter.
                    if(effectF.frameIndex == 6) {
                        eventFlags[80] = true;
                    }

                    if(barLength > 0) {
                        if(!eventFlags[80]) {
                            hitFrame = 0;
                            break;
                        }

                        drawSprite( screenGraphics, 1, 2, true);
                        if(hitFrame == 0 && !counterFlag) {
                            barLength = (byte)(barLength - (10 + Math.abs(random.nextInt()) % 7 + attackBonus + counter));
                        }

                        boxSprite.setSequence(6);
                        if(counterFlag) {
                            boxSprite.setSequence(4);
                            screenGraphics.setColor(16776960);
                            screenGraphics.drawString("闪避", 56, 70, 20);
                        }

                        ++hitFrame;
                        if(hitFrame == 6) {
                            counterFlag = false;
                            hitFrame = 0;
                            eventFlags[80] = false;
                            boxSprite.setSequence(2);
                            actionPending = false;
                            attackBonus = 0;
                        }
                    } else {
                        effectF.setSequence(2);
                        finished = false;
                        hitFrame = 0;
                        eventFlags[80] = false;
                        actionPending = false;
                       attackBonus = 0;
                        boxSprite.setPosition((int)(68), (int)(129));
                        boxSprite.setSequence(5);
                    }
                    break;
                case 2:
                    // Clearing flag 76 makes the next call reset the whole fight.
                    showTimer = false;
                    battleCommand = -1;
                    eventFlags[76] = false;
                }
                
            } else if(bettingLocked && !actionPending && !eventFlags[74] && !eventFlags[75]) {
                // The locked-in attack from the left gauge: boxSprite frame 2 is its impact frame,
                // and until then hitFrame stays at -1.
                if(boxSprite.finished) {
                    boxSprite.setSequence(2);
                }

                if(boxSprite.frameIndex == 2) {
                    eventFlags[79] = true;
                }

                if(enemyHp > 0) {
                    if(!eventFlags[79]) {
                        hitFrame = -1;
                    } else {
                        ++hitFrame;
                        if(hitFrame == 0) {
                            // Damage lands when hitFrame first reaches 0: 5 + 2 × bonus + 0..6 −
                            // attackBonus. For example, with bonus 1, a roll of 3 and attackBonus
                            // 3, that is 5 + 2 + 3 − 3 = 7.
                            enemyHp = (byte)(enemyHp - (5 + bonus * 2 + Math.abs(random.nextInt()) % 7 - attackBonus));
                        }

                        effectF.setSequence(8);
                        drawSprite( screenGraphics, 2, 1, false);
                        // The sequence spans hitFrame 0 to 6, then unlocks both gauges and clears
                        // the combo state.
                        if(hitFrame >= 6) {
                            eventFlags[79] = false;
                            effectF.setSequence(2);
                            bettingLocked = false;
                            confirmPending = false;
                            comboCount = 0;
                            hitFrame = -1;
                            eventFlags[72] = false;
                        }
                    }
                } else {
                    // When enemyHp is exhausted, effectF switches to sequence 7 and the left gauge
                    // is set to 26. Clearing loaded keeps that gauge from charging and effectF
                    // from returning to idle.
                    loaded = false;
                    eventFlags[79] = false;
                    bettingLocked = false;
                    confirmPending = false;
                    comboCount = 0;
                    hitFrame = -1;
                    effectF.setSequence(7);
                    boxSprite.setSequence(2);
                    barPhase = 26;
                    eventFlags[72] = false;
                }

            } else if(eventFlags[74] && !eventFlags[75] && bettingLocked) {
                // Dodge sequence: it waits for boxSprite frame 2, then shows the dodge text for
                // seven frames. When it ends, the right gauge gets back the 26 that command 4
                // cost. If enemyHp is already zero, this branch does nothing, and the lock stays
                // on.
                if(boxSprite.finished) {
                    boxSprite.setSequence(2);
                }

                if(boxSprite.frameIndex == 2) {
                    eventFlags[79] = true;
                }

                if(enemyHp > 0) {
                    if(!eventFlags[79]) {
                        hitFrame = -1;
                    } else {
                        ++hitFrame;
                        effectF.setSequence(6);
                        
                        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                        screenGraphics.setColor(16776960);
                        screenGraphics.drawString("闪避成功", 80, 70, 20);
                        if(hitFrame >= 6) {
                            eventFlags[72] = false;
                             enemyGauge = (byte)(enemyGauge + 26);
                            eventFlags[79] = false;
                            effectF.setSequence(2);
                            bettingLocked = false;
                            confirmPending = false;
                            comboCount = 0;
                            hitFrame = -1;
                            eventFlags[74] = false;
                        }
                    }
                }

            } else if(eventFlags[75] && !eventFlags[74] && bettingLocked) {
                if(boxSprite.finished) {
                    boxSprite.setSequence(2);
                }

                if(effectF.finished) {
                    effectF.setSequence(2);
                }

                // Counter sequence: reaching boxSprite frame 2 arms flag 79 and resets hitFrame,
                // and counterFrame counts from there.
                if(boxSprite.frameIndex == 2) {
                    eventFlags[79] = true;
                    hitFrame = 0;
                }

                if(barLength > 0) {
                    if(!eventFlags[79]) {
                        counterFrame = -1;
                    } else {
                        ++counterFrame;
                        // During the first four frames only the dodge text shows.
                        if(counterFrame >= 0 && counterFrame <= 3) {
                        	screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                            effectF.setSequence(6);
                            screenGraphics.setColor(16776960);
                            screenGraphics.drawString("闪避成功", 80, 70, 20);
                        } else if(counterFrame > 3 && counterFrame <= 23) {
                            // From frame 4 to 23, effectF plays sequence 1 and the right gauge is
                            // held at 52. Once effectF reaches frame 5, the counter blow lands. It
                            // costs barLength 5 + counter, applied when hitFrame first reaches 1.
                            if(counterFrame == 4) {
                                effectF.setSequence(1);
                            }

                            enemyGauge = 52;
                            screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                            screenGraphics.setColor(16711935);
                            screenGraphics.drawString("反击成功", 80, 70, 20);
                            if(effectF.frameIndex >= 5) {
                                eventFlags[73] = true;
                            }

                            if(eventFlags[73]) {
                                boxSprite.setSequence(6);
                                this.drawSprite( screenGraphics, 1, 1, false);
                                ++hitFrame;
                                if(hitFrame == 1) {
                                    barLength = (byte)(barLength - (5 + counter));
                                }
                            }

                            // Frame 23 ends the counter and unlocks both gauges.
                            if(counterFrame == 23) {
                                eventFlags[72] = false;
                                eventFlags[73] = false;
                                counterFrame = -1;
                                eventFlags[75] = false;
                                hitFrame = 0;
                                eventFlags[79] = false;
                                bettingLocked = false;
                                confirmPending = false;
                                comboCount = 0;
                                boxSprite.setSequence(2);
                            }
                        }
                    }
                } else {
                    // If barLength is already zero, the counter is cancelled, boxSprite shows
                    // sequence 5 and the right gauge loses 26.
                    eventFlags[72] = false;
                    counterFrame = -1;
                    eventFlags[75] = false;
                    hitFrame = 0;
                    eventFlags[79] = false;
                    bettingLocked = false;
                    confirmPending = false;
                    comboCount = 0;
                    finished = false;
                    effectF.setSequence(2);
                    boxSprite.setSequence(5);
                     enemyGauge = (byte)(enemyGauge - 26);
                }

            }

            // Idle return: each finished animation goes back to sequence 2 unless its side's
            // loaded or finished flag has been cleared.
            if(effectF.finished && loaded) {
                effectF.setSequence(2);
            }

            if(boxSprite.finished && finished) {
                boxSprite.setSequence(2);
            }

            
            g.setClip(0, 0, 176, 208);
        
        return;
   
    }
}
