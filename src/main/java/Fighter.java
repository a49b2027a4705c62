/**
 * A combatant that holds stats, equipment, learned skills and talents, and runs a per-tick
 * animation state machine for battle. setKind loads a kind's row from the GameData tables; kinds
 * below 3 also run initHero, and recalcStats then rebuilds stats from level, equipment and
 * talents. spawn fixes a home position. Each tick, update() first adopts the state queued by
 * setState, then moves posX/posY by that state's per-frame offsets; several states call
 * GameWorld.advanceTurn when they finish. render() queues status icons, the sprite and, for team
 * 0, an HP bar. receiveHit and takeDamage lower hp and queue state 2 or 4. Once state is 4,
 * setState no longer changes nextState, so only reset and spawn can leave it.
 */
public final class Fighter
{
    /**
     * Current animation state. update() copies it from nextState at the start of each tick and
     * resets frame when it changes.
     */
    byte state;
    int posX;
    int posY;
    /**
     * Two rows of per-frame offsets, x then y, rebuilt on every tick by the active state. Null
     * means the state does not move the fighter.
     */
    private short[][] animData;
    /**
     * spawn sets this for team 0. States 0, 1, 2, 4, 5, 7 and 16 negate their x offsets with it,
     * and it picks the leftMargins column.
     */
    boolean flipped;
    /**
     * Index into the current state's run of frames. State 4 sets it to -1 for categories above 2,
     * and render then skips the fighter.
     */
    private int frame;
    /**
     * Only the length of this array is read, as the number of frames in the state.
     */
    private byte[] animFrames;
    /**
     * Sprite position from updateDrawPos: posX minus a per-category margin. State 2 then shifts
     * only drawX, which leaves posX untouched.
     */
    int drawX;
    int drawY;
    /**
     * Position restored by reset, returnHome and pendingReturn. States 6, 9, 10, 11 and 13 measure
     * their travel from here to the target.
     */
    int homeX;
    int homeY;
    /**
     * Set by setTarget, and set back to 10 and 0 on each tick of state 4.
     */
    private short targetX;
    private short targetY;
    /**
     * Queued state that update() adopts on the next tick. setState leaves it unchanged while state
     * is 4.
     */
    byte nextState;
    /**
     * levelUp zeroes exp once level reaches this value.
     */
    static byte MAX_LEVEL = 60;
    byte kind;
    String kindName;
    byte level = 1;
    int exp;
    /**
     * Experience needed for the next level, from expForLevel of the current level.
     */
    int expNeeded;
    int hp;
    int maxHp;
    int mp;
    int maxMp;
    short attack;
    short defense;
    /**
     * Copied from the table by setKind. For heroes it is derived from defense by
     * updateDamageReduction. getDamageReduction scales it by status row 6.
     */
    private short damageReduction;
    byte critRate;
    byte dodgeRate;
    byte comboRate;
    byte counterRate;
    byte lifestealPercent;
    byte reflectPercent;
    byte statusResist;
    byte spellCritRate;
    byte initiative;
    int gold;

    /**
     * Four slots of seven shorts each, and element 0 equal to -1 marks a slot as empty.
     * recalcStats reads columns that differ by slot. Slot 0 adds attack, crit, combo, lifesteal
     * and counter. Slot 1 adds defense, dodge, maxHp, maxMp and reflect. Slots 2 and 3 add attack,
     * defense, crit, dodge and status resistance.
     */
    short[][] equipment = new short[4][7];
    /**
     * One row of four bytes per learned skill, with the skill id in column 0. useSkill reads
     * column 3 as a power bonus. The array is null when no skill is learned, and findSkill returns
     * -1 in that case.
     */
    byte[][] learnedSkills;
    /**
     * A copy of the kind's GameData.fighterSkills entry. setKind leaves it unchanged when that
     * entry is null.
     */
    byte[] aiSkills;
    /**
     * Fifteen rows of [talent id, level]. recalcStats applies only rows whose level is above 0.
     * Only initHero allocates this array.
     */
    byte[][] talentLevels;
    short talentPoints = 0;

    private short spriteId;
    /**
     * Indexes headOffsets and leftMargins and names the sprite "f"+category. Values above 2 end
     * state 4 by hiding the fighter, and 2, 5 and 31 pick the attack skill.
     */
    byte category;
    byte aiMode;
    byte attackSkill;
    /**
     * Damage actually applied by the last receiveHit, after crit and the minimum of 1. It is 0
     * after a dodge.
     */
    int lastDamage;
    byte actionsLeft;
    public int team;
    /**
     * Seven rows of [timer, value], where a nonzero timer marks the row active. Rows 1 and 2 block
     * canAct. Rows 5 and 6 scale attack and damage reduction by value percent. render shows one
     * active row at a time.
     */
    short[][] statusTimers = new short[7][2];
    private GameWorld game;
    boolean visible = true;
    /**
     * Counts render calls so the shown status icon changes every 20 calls.
     */
    private byte animTick;
    /**
     * Row of statusTimers whose icon render currently draws.
     */
    private byte statusIndex;
    /**
     * When true, the next update() snaps posX/posY to home before it runs the state.
     */
    boolean pendingReturn;
    /**
     * Added to drawX/drawY in render. startAction clears both offsets.
     */
    private byte offsetX;
    private byte offsetY;
    /**
     * setState clears this. States 11 and 14 read it to time their moves and effects.
     */
    byte waitTicks = 0;
    /**
     * 0 or 1, taken from the flip argument of startAction. It mirrors the sprite and sets the x
     * sign in states 6 and 8–13.
     */
    private byte facing;
    private DataRecord currentTalent;

    /**
     * The GameWorld instance is kept for loadTalents in recalcStats and for setting animDone at
     * the end of state 10.
     */
    public Fighter(GameWorld game) {
    	this.game = game;
    }

    /**
     * kindIdx must be below 3, because GameData.heroTalents is indexed by it. After recalcStats,
     * hp and mp are filled to their new maxima.
     */
    private void initHero(byte kindIdx) {
        level = 1;
        exp = 0;
        expNeeded = expForLevel(level);
        learnedSkills = null;
        talentPoints = 1;
        // This array must exist before recalcStats runs, since recalcStats loops over it. The
        // talent levels start at 0, so no talent applies yet.
        talentLevels = new byte[15][2];
        for (int i = 0; i < talentLevels.length; i++) {
            talentLevels[i][0] = GameData.heroTalents[kindIdx][i];
        }
        recalcStats();
        hp = maxHp;
        mp = maxMp;
    }

    /**
     * With shapeshift set, the table's maxHp and exp are doubled and attack becomes 3/2 of the
     * table value. For example, a table attack of 40 gives 40 normally and 60 when shapeshifted.
     * For kinds below 3, initHero and recalcStats then overwrite level, exp, attack, defense,
     * maxHp and rates with the hero formulas.
     */
    public final void setKind(byte kindId, boolean shapeshift) {
        kind = kindId;
        kindName = shapeshift ? "魂之化身" : GameData.fighterNames[kindId];
        if (GameData.fighterSkills[kindId] != null) {
            aiSkills = new byte[GameData.fighterSkills[kindId].length];
            for (int i = 0; i < aiSkills.length; i++) {
                aiSkills[i] = GameData.fighterSkills[kindId][i];
            }
        }
        aiMode = (byte)GameData.fighterStats[kindId][0];
        category = (byte)GameData.fighterStats[kindId][1];
        level = (byte)GameData.fighterStats[kindId][2];
        maxHp = GameData.fighterMaxHp[kindId] * (shapeshift ? 2 : 1);
        exp = GameData.fighterStats[kindId][3] * (shapeshift ? 2 : 1);
        gold = GameData.fighterStats[kindId][4];
        attack = (short)(GameData.fighterStats[kindId][5] * (shapeshift ? 3 : 2) / 2);
        initiative = (byte)GameData.fighterStats[kindId][6];
        damageReduction = (byte)GameData.fighterStats[kindId][7];
        comboRate = (byte)GameData.fighterStats[kindId][8];
        lifestealPercent = (byte)GameData.fighterStats[kindId][9];
        reflectPercent = (byte)GameData.fighterStats[kindId][10];
        counterRate = (byte)GameData.fighterStats[kindId][11];
        statusResist = (byte)GameData.fighterStats[kindId][12];
        // Non-hero kinds below level 5 get no dodge or crit chance, and all others start at 5.
        // recalcStats later resets both for heroes.
        dodgeRate = (byte)(kindId > 2 && level < 5 ? 0 : 5);
        critRate = (byte)(kindId > 2 && level < 5 ? 0 : 5);
        spellCritRate = 0;
        frame = 0;
        setState((byte)0);
        actionsLeft = 1;
        hp = maxHp;
        // A result of -1 makes render draw nothing for this fighter.
        spriteId = GameWorld.indexOfName((new StringBuffer()).append("f").append(category).toString());
        // All slots must read as empty before initHero's recalcStats adds equipment bonuses.
        for (int i = 0; i < equipment.length; i++) {
            equipment[i][0] = -1;
        }
        if (kindId < 3) {
            initHero(kindId);
            updateDamageReduction();
        }
        // Categories 2, 5 and 31 get attack skills 1, 39 and 40. Every other category uses 0.
        attackSkill = 0;
        if (category == 2) {
            attackSkill = 1;
        }
        if (category == 5) {
            attackSkill = 39;
        }
        if (category == 31) {
            attackSkill = 40;
        }
    }

    /**
     * Sets both the position and the home to the spawn point, clears all status timers and sets
     * the stance directly, bypassing the state-4 guard in setState. hp is left as it is.
     */
    public final void spawn(int x, int y) {
        posX = x;
        homeX = posX;
        posY = y;
        homeY = posY;
        actionsLeft = 1;
        state = 0;
        nextState = 0;
        frame = 0;
        clearStatus();
        flipped = team == 0;
    }

    private void clearStatus() {
        for (int i = 0; i < statusTimers.length; i++) {
            for (int j = 0; j < statusTimers[i].length; j++) {
                statusTimers[i][j] = 0;
            }
        }
    }

    /**
     * Surplus experience carries over. For example, with exp 50 and expNeeded 40, exp becomes 10
     * and expNeeded is then computed for the new level. The stats are rebuilt and refilled first,
     * and each level adds one talent point.
     */
    public final void levelUp() {
        level++;
        recalcStats();
        hp = maxHp;
        mp = maxMp;
        exp = Math.max(0, exp - expNeeded);
        if (level >= MAX_LEVEL) {
            exp = 0;
        }
        expNeeded = expForLevel(level);
        talentPoints = (short)(talentPoints + 1);
    }

    /**
     * Jumps straight to a level and sets talentPoints equal to it. exp is not changed.
     */
    final void setLevel(int lvl) {
        level = (byte)lvl;
        recalcStats();
        hp = maxHp;
        mp = maxMp;
        expNeeded = expForLevel(level);
        talentPoints = (short)level;
    }

    /**
     * Each call appends one row by copying the old row references into an array one longer. In the
     * new row, columns 1 and 3 are 0 and column 2 is -1. A skill id is not checked for duplicates.
     */
    public final void learnSkill(byte skillId) {
        if (learnedSkills == null) {
            learnedSkills = (new byte[][] {new byte[4]
            });
            learnedSkills[0][0] = skillId;
            learnedSkills[0][1] = 0;
            learnedSkills[0][2] = -1;
            learnedSkills[0][3] = 0;
            return;
        }
        byte[][] newSkills = new byte[learnedSkills.length + 1][4];
        System.arraycopy(learnedSkills, 0, newSkills, 0, learnedSkills.length);
        newSkills[learnedSkills.length][0] = skillId;
        newSkills[learnedSkills.length][2] = -1;
        learnedSkills = newSkills;
    }

    public final void clearSkills() {
        learnedSkills = null;
    }

    /**
     * Queues drawing for this frame into ResourceCache; nothing is drawn here directly. depthAdj
     * shifts the sort depth of the sprite and the HP bar.
     */
    public final void render(int depthAdj) {
        if (!visible) {
            return;
        }
        // Returns with nothing drawn when there is no sprite, or when a category above 2 has
        // finished state 4 with frame -1.
        if (spriteId == -1 || category > 2 && frame < 0) {
            return;
        }
        byte[] rect = GameData.headOffsets[category];
        if (hp > 0) {
            // If the shown status is no longer active, this searches forward cyclically for the
            // next active row. For example, from index 6 it checks 0, then 1, and so on. If none
            // is active, the index stays where it was.
            if (statusTimers[statusIndex][0] == 0) {
                for (int i = 1; i < statusTimers.length; i++) {
                    byte idx = (byte)((statusIndex + i) % statusTimers.length);
                    if (statusTimers[idx][0] == 0) {
                        continue;
                    }
                    statusIndex = idx;
                    break;
                }
            }
            // The head offset is mirrored with flipped, so icons stay over the head whichever way
            // the fighter faces.
            int xOff = flipped ? -rect[0] : rect[0];
            int yOff = 7 + rect[1];
            if (statusTimers[0][0] != 0 && statusIndex == 0) {
                ResourceCache.addImageRegion(0xc9, (posX - 14) + xOff, posY - yOff, (GameScreen.animFrame % 4) * 28, 0, 28, 28, 36, (byte)0, posY + 31);
            }
            int f;
            // Shown only while animFrame % 6 is below 4, so this icon blinks: 4 frames on, 2 off.
            if (statusTimers[1][0] != 0 && statusIndex == 1 && (f = GameScreen.animFrame % 6) < 4) {
                ResourceCache.addImageRegion(0xca, (posX + 4) + xOff, posY - yOff, f * 10, 0, 10, 13, 36, (byte)0, posY + 31);
            }
            if (statusTimers[2][0] != 0 && statusIndex == 2) {
                ResourceCache.addImageRegion(0xcb, (posX - 18) + xOff, (posY + 8) - yOff, 0, (GameScreen.animFrame % 3) * 19, 35, 19, 36, (byte)0, posY + 31);
            }
            if (statusTimers[4][0] != 0 && statusIndex == 4) {
                ResourceCache.addImageRegion(0xcc, (posX - 8) + xOff, posY - yOff, 17 * (GameScreen.animFrame % 4 / 2), 0, 17, 17, 36, (byte)0, posY + 31);
            }
            if (statusTimers[5][0] != 0 && statusIndex == 5) {
                // The sign of the row's value picks which pair of images is drawn for rows 5 and
                // 6.
                if (statusTimers[5][1] > 0) {
                    ResourceCache.addImageRegion(14, (posX - 8) + xOff, posY - yOff, (GameScreen.animFrame % 3) * 15, 0, 15, 22, 36, (byte)0, posY + 31);
                    ResourceCache.addImageRegion(0xd9, (posX + 8) + xOff, posY - yOff, (GameScreen.animFrame % 5) * 5, 0, 5, 7, 36, (byte)0, posY + 31);
                } else {
                    ResourceCache.addImage(15, (posX - 4) + xOff, posY - yOff, 36, (byte)0, posY + 31);
                    ResourceCache.addImageRegion(55, (posX + 4) + xOff, posY - yOff, (GameScreen.animFrame % 5) * 5, 0, 5, 7, 36, (byte)0, posY + 31);
                }
            }
            if (statusTimers[6][0] != 0 && statusIndex == 6) {
                if (statusTimers[6][1] > 0) {
                    ResourceCache.addImageRegion(51, (posX - 10) + xOff, posY - yOff, (GameScreen.animFrame % 4) * 19, 0, 19, 23, 36, (byte)0, posY + 31);
                    ResourceCache.addImageRegion(0xd9, (posX + 10) + xOff, posY - yOff, (GameScreen.animFrame % 5) * 5, 0, 5, 7, 36, (byte)0, posY + 31);
                } else {
                    ResourceCache.addImage(52, (posX - 6) + xOff, posY - yOff, 36, (byte)0, posY + 31);
                    ResourceCache.addImageRegion(55, (posX + 6) + xOff, posY - yOff, (GameScreen.animFrame % 5) * 5, 0, 5, 7, 36, (byte)0, posY + 31);
                }
            }
            // Every 20 render calls, the icon moves to the next active row, so several statuses
            // take turns over the head.
            if (++animTick >= 20) {
                animTick = 0;
                for (int i = 1; i < statusTimers.length; i++) {
                    byte idx = (byte)((statusIndex + i) % statusTimers.length);
                    if (statusTimers[idx][0] == 0) {
                        continue;
                    }
                    statusIndex = idx;
                    break;
                }
            }
        }
        // Sorting depth follows posY, so fighters lower on screen are drawn over higher ones.
        int depth = posY + 30 + depthAdj;
        ResourceCache.addImage(spriteId, drawX + offsetX, drawY + offsetY, 36, facing == 0 ? (byte)0 : (byte)1, depth);
        // The HP bar width is hp*30/maxHp. For example, hp 150 of 300 gives a 15-pixel fill inside
        // a 29x4 frame.
        if (team == 0) {
            ResourceCache.addRect((byte)1, posX - 15, posY + 3, hp * 30 / maxHp, 5, true, 20, 0xff0000, depth);
            ResourceCache.addRect((byte)1, posX - 15, posY + 3, 29, 4, false, 20, 0, depth);
        }
    }

    /**
     * True only while status rows 1 and 2 are both inactive. receiveHit needs this for a dodge.
     */
    final boolean canAct() {
        return statusTimers[1][0] == 0 && statusTimers[2][0] == 0;
    }

    private void updateDrawPos() {
        drawX = posX - GameData.leftMargins[category][flipped ? 1 : 0];
        drawY = posY;
    }

    /**
     * Called once per tick. A state queued by setState takes effect here, on the next tick, with
     * frame reset to 0.
     */
    public final void update() {
        if (state != nextState) {
            frame = 0;
            state = nextState;
        }
        if (pendingReturn) {
            pendingReturn = false;
            posX = homeX;
            posY = homeY;
        }

        switch (state)
        {
        // States 0, 1 and 16 have no offsets, so they never move the fighter. They loop every 19
        // frames and refresh facing and offsets through startAction.
        case 0:
            animFrames = new byte[19];
            animData = null;
            if (frame == animFrames.length) {
                frame = 0;
                setState((byte)0);
            }
            posX += animData == null ? 0 : animData[0][frame] * (flipped ? -1 : 1);
            posY += animData == null ? 0 : animData[1][frame];
            updateDrawPos();
            startAction((byte)0, flipped);
            frame++;
            return;

        case 1:
            animFrames = new byte[19];
            animData = null;
            if (frame == animFrames.length) {
                frame = 0;
                setState((byte)0);
            }
            posX += animData == null ? 0 : animData[0][frame] * (flipped ? -1 : 1);
            posY += animData == null ? 0 : animData[1][frame];
            updateDrawPos();
            startAction((byte)1, flipped);
            frame++;
            playEffect(0, posX, posY - 25, 1, 0, posY + 30);
            return;

        // A hit flinch of 8 frames. It shifts drawX only, by 5, 3, 5, 3, 2 pixels on frames 1–5
        // (mirrored), so posX never changes. It then returns to state 0.
        case 2:
            animFrames = new byte[8];
            animData = (new short[][] {
                {
                    0, 5, 3, 5, 3, 2, 0, 0, 0
                }, {
                    0, 0, 0, 0, 0, 0, 0, 0, 0
                }
            });
            updateDrawPos();
            drawX += animData[0][frame] * (flipped ? -1 : 1);
            if (++frame >= animFrames.length) {
                frame = 0;
                setState((byte)0);
            }
            return;

        // The fall after death. A frame below 0 means it has already finished.
        case 4:
            if (frame < 0) {
                return;
            }
            animFrames = null;
            animData = new short[][] {
                {
                    10, 10, 7, 5, 3, targetX, targetX, targetX, targetX, targetX, targetX, targetX, targetX, targetX, targetX, targetX,
                    targetX, 0
                }, {
                    0, 0, 0, 0, 0, targetY, targetY, targetY, targetY, targetY, targetY, targetY, targetY, targetY, targetY, targetY,
                    targetY, 0
                }
            };
            // Categories above 2 slide 10 pixels per frame along x, mirrored by flipped. Only
            // element 0 of each row is read.
            if (category > 2) {
                posX += animData == null ? 0 : animData[0][0] * (flipped ? -1 : 1);
                posY += animData == null ? 0 : animData[1][0];
            }
            // After 18 frames, setState(4) only resets frame, since state is already 4. Categories
            // above 2 are then parked at frame -1 and hidden. Others run the fall again from frame
            // 0.
            if (frame == animData[0].length) {
                setState((byte)4);
                if (category > 2) {
                    frame = -1;
                    return;
                }
            }
            startAction((byte)4, flipped);
            targetX = 10;
            targetY = 0;
            updateDrawPos();
            frame++;
            return;

        // A short lunge. The x offsets 18, 2, 1 go out and -18, -2, -1 come back, so the net move
        // is zero. frame is incremented before it is read. When the run ends, the turn passes to
        // GameWorld.advanceTurn.
        case 5:
            animFrames = new byte[19];
            animData = new short[][] {
                {
                    0, 0, 0, 0, 18, 2, 1, 0, 0, 0,
                    0, 0, 0, 0, 0, -18, -2, -1, 0
                }, {
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0
                }
            };
            if (++frame == animFrames.length) {
                frame = 0;
                setState((byte)0);
                GameWorld.advanceTurn();
            }
            posX += animData == null ? 0 : animData[0][frame] * (flipped ? -1 : 1);
            posY += animData == null ? 0 : animData[1][frame];
            updateDrawPos();
            return;

        // Covers the distance from home to the target over frames 0–6. The x steps 2, 3, dx-10, 3,
        // 2 sum to dx; for example, dx 60 gives 2, 3, 50, 3, 2. The y steps carry the sign of dy
        // and sum to dy. The x sign comes from facing.
        case 6:
            animFrames = new byte[7];
            short dx = (short)Math.abs(homeX - targetX);
            short dy = (short)(homeY - targetY);
            animData = (new short[][] {
                {
                    2, 3, (short)(dx - 10), 3, 2, 0, 0, 0
                }, {
                    dy != 0 ? (short)(2 * (dy <= 0 ? -1 : 1)) : 0, dy != 0 ? (short)(3 * (dy <= 0 ? -1 : 1)) : 0, dy != 0 ? (short)((Math.abs(dy) - 10) * (dy <= 0 ? -1 : 1)) : 0, dy != 0 ? (short)(3 * (dy <= 0 ? -1 : 1)) : 0, dy != 0 ? (short)(2 * (dy <= 0 ? -1 : 1)) : 0, 0, 0, 0
                }
            });
            posX += animData == null ? 0 : animData[0][frame] * (facing == 0 ? 1 : -1);
            posY += animData == null ? 0 : animData[1][frame];
            updateDrawPos();
            frame++;
            // pendingReturn makes the next update() snap back to home before the turn passes on.
            if (frame == animFrames.length) {
                pendingReturn = true;
                setState((byte)0);
                GameWorld.advanceTurn();
            }
            return;

        // The same zero-net lunge as state 5, but with no turn advance. receiveHit uses it for a
        // dodge.
        case 7:
            animFrames = new byte[19];
            animData = new short[][] {
                {
                    0, 0, 0, 0, 18, 2, 1, 0, 0, 0,
                    0, 0, 0, 0, 0, -18, -2, -1, 0
                }, {
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0
                }
            };
            if (frame == animFrames.length) {
                frame = 0;
                setState((byte)0);
            }
            posX += animData == null ? 0 : animData[0][frame] * (flipped ? -1 : 1);
            posY += animData == null ? 0 : animData[1][frame];
            updateDrawPos();
            frame++;
            return;

        // The same lunge as state 7, but with its x sign taken from facing, and it ends in the
        // holding state 12.
        case 8:
            animFrames = new byte[19];
            animData = new short[][] {
                {
                    0, 0, 0, 0, 18, 2, 1, 0, 0, 0,
                    0, 0, 0, 0, 0, -18, -2, -1, 0
                }, {
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0
                }
            };
            posX += animData == null ? 0 : animData[0][frame] * (facing == 0 ? 1 : -1);
            posY += animData == null ? 0 : animData[1][frame];
            updateDrawPos();
            if (++frame == animFrames.length) {
                frame = 0;
                setState((byte)12);
                return;
            }
            break;

        // A single jump of -dx along x (sign from facing) and of dy along y, on the second tick of
        // the state. Control goes back to state 0 after 19 ticks.
        case 9:
            animFrames = new byte[19];
            dx = (short)Math.abs(targetX - homeX);
            dy = (short)(targetY - homeY);
            animData = new short[][] {
                {
                    (short)(-dx), 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                }, {
                    dy != 0 ? (short)(Math.abs(dy) * (dy <= 0 ? -1 : 1)) : 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                }
            };
            if (frame == 1) {
                posX += animData == null ? 0 : animData[0][0] * (facing == 0 ? 1 : -1);
                posY += animData == null ? 0 : animData[1][0];
            }
            updateDrawPos();
            if (++frame == animFrames.length) {
                frame = 0;
                setState((byte)0);
                return;
            }
            break;

        // Jumps by the target offset on its first tick. frame is incremented before the checks, so
        // the shake starts on frame 11 and drawFade runs on every later frame. The end passes the
        // turn and sets game.animDone.
        case 10:
            animFrames = new byte[19];
            dx = (short)Math.abs(targetX - homeX);
            dy = (short)(targetY - homeY);
            animData = new short[][] {
                {
                    (short)(-dx), 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                }, {
                    dy != 0 ? (short)(Math.abs(dy) * (dy <= 0 ? -1 : 1)) : 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                }
            };

            if (frame == 0) {
                posX += animData == null ? 0 : animData[0][0] * (facing == 0 ? 1 : -1);
                posY += animData == null ? 0 : animData[1][0];
            }

            updateDrawPos();


            if (++frame == animFrames.length) {
                frame = 0;
                setState((byte)0);
                GameWorld.advanceTurn();
                game.animDone = true;
            }

            if (frame == 11) {
                GameWorld.shakeTicks = 12;
            }

            if (frame > 10) {
                GameWorld.drawFade(0, 20);
            }

            playEffect(12, posX - 20, posY, 15, 0, posY + 30 + 1);
            break;

        // The jump to the target is applied only on a tick where frame has just wrapped to 0 and
        // waitTicks is above 26. It is indexed by 30 - waitTicks, so waitTicks 30 reads element 0
        // and 27 reads element 3.
        case 11:
            animFrames = new byte[19];
            dx = (short)Math.abs(targetX - homeX);
            dy = (short)(targetY - homeY);
            animData = new short[][] {
                {
                    (short)(-(dx - 8)), -5, -3, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                }, {
                    dy != 0 ? (short)((Math.abs(dy) - 8) * (dy <= 0 ? -1 : 1)) : 0, dy != 0 ? (short)(5 * (dy <= 0 ? -1 : 1)) : 0, dy != 0 ? (short)(3 * (dy <= 0 ? -1 : 1)) : 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                }
            };

            if (frame == 0 && waitTicks > 26) {
                posX += animData == null ? 0 : animData[0][30 - waitTicks] * (facing == 0 ? 1 : -1);
                posY += animData == null ? 0 : animData[1][30 - waitTicks];
            }
            updateDrawPos();

            if (++frame == animFrames.length) {
                frame = 0;
                setState((byte)0);
                GameWorld.advanceTurn();
            }

            // On wrapped ticks, frame-0 effects fire at waitTicks 28, 20 and 12.
            if (frame == 0 && waitTicks == 28) {
                playEffect(0, posX, posY, 15, 0, (posY + 30) - 1);
            }
            if (frame == 0 && waitTicks == 20) {
                playEffect(0, posX, posY, 15, 0, (posY + 30) - 1);
            }
            if (frame == 0 && waitTicks == 12) {
                playEffect(0, posX, posY, 15, 0, (posY + 30) - 1);
            }
            playEffect(1, posX - 45, posY + 5, 14, 0, (posY + 30) - 1);
            break;

        // A hold with zero offsets. frame stays at 18 until another state is set.
        case 12:
            animFrames = new byte[19];
            animData = new short[][] {
                {
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0
                }, {
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0
                }
            };
            posX += animData == null ? 0 : animData[0][frame] * (facing == 0 ? 1 : -1);
            posY += animData == null ? 0 : animData[1][frame];
            updateDrawPos();
            if (++frame == animFrames.length) {
                frame = animFrames.length - 1;
                return;
            }
            break;

        // A walk to the target in three steps. The x steps -(dx-8), -5, -3 sum to -dx; for
        // example, dx 50 gives -42, -5, -3. The y steps sum to dy in its sign. After 19 frames the
        // turn passes on and control goes back to state 0.
        case 13:
            animFrames = new byte[19];
            dx = (short)Math.abs(targetX - homeX);
            dy = (short)(targetY - homeY);
            animData = new short[][] {
                {
                    (short)(-(dx - 8)), -5, -3, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                }, {
                    dy != 0 ? (short)((Math.abs(dy) - 8) * (dy <= 0 ? -1 : 1)) : 0, dy != 0 ? (short)(5 * (dy <= 0 ? -1 : 1)) : 0, dy != 0 ? (short)(3 * (dy <= 0 ? -1 : 1)) : 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                }
            };
            posX += animData == null ? 0 : animData[0][frame] * (facing == 0 ? 1 : -1);
            posY += animData == null ? 0 : animData[1][frame];
            updateDrawPos();
            frame++;
            if (frame == animFrames.length) {
                frame = 0;
                GameWorld.advanceTurn();
                setState((byte)0);
                return;
            }
            break;

        // Does not move the fighter. After 19 frames it goes to the holding state 12. Category 2
        // adds an effect on frame 4.
        case 14:
            animFrames = new byte[19];
            animData = new short[][] {
                {
                    0, 0, 0, 0, 18, 2, 1, 0, 0, 0,
                    0, 0, 0, 0, 0, -18, -2, -1, 0
                }, {
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0
                }
            };
            updateDrawPos();
            if (++frame == animFrames.length) {
                frame = 0;
                setState((byte)12);
            }

            if (frame == 0 && waitTicks == 11 && category == 0) {
                playEffect(0, posX + 10, posY - 35, 16, 0, posY + 30);
            }

            if (category == 2) {
                playEffect(4, posX, posY - 100, 61, 0, posY + 30 + 1);
            }
            break;

        case 16:
            animFrames = new byte[19];
            animData = null;
            if (frame == animFrames.length) {
                frame = 0;
                setState((byte)0);
            }
            posX += animData == null ? 0 : animData[0][frame] * (flipped ? -1 : 1);
            posY += animData == null ? 0 : animData[1][frame];
            updateDrawPos();
            startAction((byte)16, flipped);
            frame++;
            return;

        // These states neither move nor advance frame, so the fighter stays frozen until a new
        // state is queued.
        case 3:
        case 15:
        default:
            return;
        }
        return;
    }

    /**
     * Sets state directly, so unlike setState it can leave state 4. It also snaps to home and
     * clears status timers. hp and mp are refilled only when animate is true.
     */
    public final void reset(boolean animate) {
        if (animate) {
            hp = maxHp;
            mp = maxMp;
        }
        state = 0;
        nextState = 0;
        frame = 0;
        waitTicks = 0;
        posX = homeX;
        posY = homeY;
        clearStatus();
    }

    /**
     * Even when state 4 blocks the request, frame and waitTicks are still reset to 0.
     */
    public final void setState(byte nextState) {
        if (state != 4) {
            this.nextState = nextState;
        }
        frame = 0;
        waitTicks = 0;
    }

    /**
     * Queues the sprite only on the tick where frame equals frameNum. Screen coordinates are
     * turned into map coordinates by adding the camera position.
     */
    private void playEffect(int frameNum, int x, int y, int type, int param, int depth) {
        if (frame == frameNum) {
            EffectManager.addSprite(MapRenderer.cameraX + x, MapRenderer.cameraY + y, type, 0, depth);
        }
    }

    final void setTarget(int x, int y) {
        targetX = (short)x;
        targetY = (short)y;
    }

    /**
     * For example, lvl 1 gives base 6 and needs 6. lvl 20 gives base 1583, times 119/100 is 1883,
     * times 3/2 is 2824. For lvl 40, both multipliers apply: 8844 times 3 times 2 is 53064.
     */
    public static int expForLevel(int lvl) {
        int base = 3 * (lvl + 1) + 4 * (lvl - 1) * lvl;
        int result = base * (100 + (lvl - 1)) / 100;
        if (lvl >= 40) result *= 3;
        if (lvl >= 30) result <<= 1;
        else if (lvl >= 20) result = result * 3 / 2;
        return result;
    }

    /**
     * While status row 5 is active, attack is scaled by 100 + value percent. For example, 200 with
     * value 25 gives 250, and 200 with value -20 gives 160.
     */
    final int getAttack() {
        return statusTimers[5][0] <= 0 ? attack : attack * (100 + statusTimers[5][1]) / 100;
    }

    /**
     * Works the same way as getAttack, but uses status row 6 on damageReduction.
     */
    final int getDamageReduction() {
        return statusTimers[6][0] <= 0 ? damageReduction : damageReduction * (100 + statusTimers[6][1]) / 100;
    }

    /**
     * A dodge needs canDodge, a dodgeRate roll, hp above 0 and canAct. It plays the state-7 lunge,
     * disables combos and leaves lastDamage at 0. Otherwise a crit doubles dmg, the result is at
     * least 1, and hp is floored at 0.
     */
    public final void receiveHit(int dmg, boolean crit, boolean canDodge, boolean canKill) {
        lastDamage = 0;
        if (canDodge && ResourceCache.chance(dodgeRate) && hp > 0 && canAct()) {
            setState((byte)7);
            BattleScene.comboAllowed = false;
            BattleScene.addEffect(0, 5, posX, posY, 0);
            return;
        }
        if (crit) {
            dmg <<= 1;
        }
        dmg = Math.max(1, dmg);
        hp = Math.max(0, hp - dmg);
        BattleScene.addEffect(dmg, crit ? 3 : 0, posX, posY, 0);
        EffectManager.addSprite(posX, posY - 20, 7, team == 0 ? 1 : 0, posY + 100);
        lastDamage = dmg;
        // The fall starts only when canKill is set and the fighter is not already falling. A
        // lethal hit with canKill false still queues the flinch, state 2, with hp at 0.
        if (hp <= 0 && canKill && state != 4) {
            setTarget(GameWorld.randomRange(10, 12), GameWorld.randomUpTo(20) * (GameWorld.randomUpTo(1) == 0 ? -1 : 1));
            setState((byte)4);
        } else {
            setState((byte)2);
        }
        // Every hit that is not dodged clears the timer of status row 1.
        statusTimers[1][0] = 0;
    }

    /**
     * Unlike receiveHit, this has no dodge, crit or minimum of 1, and it can always start the
     * fall. The number effect drifts left or right depending on team.
     */
    public final void takeDamage(int dmg) {
        hp = Math.max(0, hp - dmg);
        BattleScene.addEffect(dmg, 4, posX, posY, team == 0 ? -1 : 1);
        if (hp <= 0 && state != 4) {
            setTarget(GameWorld.randomRange(10, 12), GameWorld.randomUpTo(20) * (GameWorld.randomUpTo(1) == 0 ? -1 : 1));
            setState((byte)4);
            return;
        } else {
            setState((byte)2);
            return;
        }
    }

    /**
     * Each gain is flat + percent of the cap, and the result is capped at the maximum. For
     * example, 50 flat plus 10% of 400 gives 90. The shown number is the full gain even when
     * capping cuts it. When mana is shown, the HP number is raised 20 pixels so the two do not
     * overlap.
     */
    public final void applyGain(int hpFlat, int hpPct, int mpFlat, int mpPct, boolean curse) {
        int y = 0;
        if (mpFlat > 0 || mpPct > 0) {
            int cap = maxMp;
            int gain = mpFlat + mpPct * cap / 100;
            mp = Math.min(cap, mp + gain);
            BattleScene.addEffect(gain, 2, posX, posY, 0);
            y = 20;
        }
        if (hpFlat > 0 || hpPct > 0) {
            int cap = maxHp;
            int gain = hpFlat + hpPct * cap / 100;
            hp = Math.min(cap, hp + gain);
            BattleScene.addEffect(gain, 1, posX, posY - y, 0);
        }
    }

    /**
     * Only lowers hp and mp to their maxima. It never raises them or floors them.
     */
    private void clampStats() {
        if (hp > maxHp) hp = maxHp;
        if (mp > maxMp) mp = maxMp;
    }

    /**
     * The old item in the slot goes back to GameWorld's list. The given array itself becomes the
     * slot, and it is removed from that list before the stats are rebuilt. slot must be 0–3.
     */
    final void setEquip(short[] item, int slot) {
        if (equipment[slot][0] != -1) {
            GameWorld.addEntry(equipment[slot]);
        }
        equipment[slot] = item;
        GameWorld.removeEntry(item);
        recalcStats();
    }

    /**
     * Does nothing for an empty slot. Otherwise the item returns to GameWorld's list and the slot
     * gets a fresh empty row.
     */
    final void removeEquip(int slot) {
        if (equipment[slot][0] != -1) {
            GameWorld.addEntry(equipment[slot]);
            equipment[slot] = (new short[] {
                -1, 0, 0, 0, 0, 0, 0
            });
            recalcStats();
        }
    }

    /**
     * Item 11 only adds a talent point. Every other id restores flat + percent of the maximum for
     * both hp and mp, then clamps to the maxima.
     */
    final void useItem(int itemId) {
        Item item = GameWorld.items[itemId];
        switch (itemId) {
        case 11:
            talentPoints++;
            return;

        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        default:
            hp += item.hpFlat + item.hpPercent * maxHp / 100;
            mp += item.mpFlat + item.mpPercent * maxMp / 100;
            clampStats();
            return;
        }
    }

    /**
     * Items with effectKind above 0 are always allowed, even on a dead fighter. A restoring item
     * is refused only when every stat it restores is already full. Items that restore nothing
     * pass.
     */
    final boolean canUseItem(int itemId) {
        Item item = GameWorld.items[itemId];

        if (item.effectKind > 0) return true;
        if (hp <= 0) return false;

        if ((item.hpFlat > 0 || item.hpPercent > 0) && (item.mpFlat > 0 || item.mpPercent > 0)) {
            if (hp == maxHp && mp == maxMp) return false;
        } else if (item.hpFlat > 0 || item.hpPercent > 0) {
            if (hp == maxHp) return false;
        } else if ((item.mpFlat > 0 || item.mpPercent > 0) && mp == maxMp) return false;

        return true;
    }

    /**
     * Runs on the target, while caster supplies attack and power. The caster must have learned
     * skillId, or findSkill's -1 fails the array lookup. Kind 6 heals maxHp*(value+power)/100; for
     * example, 500*(20+5)/100 gives 125. Kind 4 heals from caster attack; for example,
     * 200*50/100*(110)/100 gives 110. Both results are capped at maxHp.
     */
    public final void useSkill(Fighter caster, int skillId) {
        ItemTemplate skill = GameWorld.skills[skillId];
        GameScreen.startText((new StringBuffer()).append("\u4F7F\u7528\u4E86#B").append(skill.name).toString());
        byte buffPower = caster.learnedSkills[caster.findSkill(skillId)][3];

        switch (skill.kind) {
        case 2:
        case 3:
        case 5:
        default:
            break;

        case 6:
            hp += maxHp * (skill.extraValues[0] + buffPower) / 100;
            break;

        case 4:
            hp += caster.attack * skill.extraValues[0] / 100 * (buffPower + 100) / 100;
            break;
        }
        hp = Math.min(maxHp, hp);
    }

    /**
     * Skills of kind 0 are always usable. Every other kind is usable only while this fighter's hp
     * is below maximum.
     */
    final boolean isUsable(int skillId) {
        if (GameWorld.skills[skillId].kind == 0) {
            return true;
        }
        if (hp < maxHp) {
            return true;
        }
        return false;
    }

    /**
     * Refreshes facing from flip, clears the draw offsets and raises a negative waitTicks to 0.
     */
    private void startAction(byte action, boolean flip) {
        facing = (byte)(flip ? 1 : 0);
        offsetX = 0;
        offsetY = 0;
        if (waitTicks <= 0) {
            waitTicks = 0;
        }
    }

    /**
     * Linear search that returns the first row with this id, or -1 when the id is not found or no
     * skill is learned.
     */
    final int findSkill(int skillId) {
        if (learnedSkills == null) {
            return -1;
        }
        for (int i = 0; i < learnedSkills.length; i++) {
            if (learnedSkills[i][0] == skillId) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Reduction grows with defense but stays below 75. For example, defense 300 gives 90000/2400,
     * which truncates to 37, and defense 0 gives 0.
     */
    private void updateDamageReduction() {
        damageReduction = (short)(300 * defense / (4 * (defense + 300)));
    }

    /**
     * Order matters. Base values from kind and level come first, then equipment bonuses, then
     * talents, so percentage talents also scale equipment bonuses. Kinds 3 and above get base 0.
     * For example, kind 0 at level 10 has base attack 106, defense 21, maxHp 780 and maxMp 290.
     */
    final void recalcStats() {
        spellCritRate = 0;

        // Attack
        int base;
        switch (kind) {
        case 0:
            base = 16 + level * 9;
            break;
        case 1:
            base = 10 + level * 8;
            break;
        case 2:
            base = 12 + level * 10;
            break;
        default:
            base = 0;
            break;
        }
        attack = (short) base;
        if (equipment[0][0] != -1) {
            attack += equipment[0][1];
        }
        if (equipment[2][0] != -1) {
            attack += equipment[2][1];
        }
        if (equipment[3][0] != -1) {
            attack += equipment[3][1];
        }

        // Defense
        switch (kind) {
        case 0:
            base = 1 + level * 2;
            break;

        case 1:
            base = 2 + level * 1;
            break;

        case 2:
            base = 1 + level * 1;
            break;

        default:
            base = 0;
            break;
        }
        defense = (short) base;
        if (equipment[1][0] != -1) {
            defense += equipment[1][1];
        }
        if (equipment[2][0] != -1) {
            defense += equipment[2][2];
        }
        if (equipment[3][0] != -1) {
            defense += equipment[3][2];
        }

        // Derived here from the pre-talent defense. A defense talent below derives it again.
        updateDamageReduction();

        // Max HP
        switch (kind) {
        case 0:
            base = 230 + level * 55;
            break;

        case 1:
            base = 200 + level * 50;
            break;

        case 2:
            base = 180 + level * 45;
            break;

        default:
            base = 0;
            break;
        }
        maxHp = base;
        if (equipment[1][0] != -1) {
            maxHp += equipment[1][3];
        }

        // Max MP
        switch (kind) {
        case 0:
            base = 90 + level * 20;
            break;

        case 1:
            base = 100 + level * 30;
            break;

        case 2:
            base = 150 + level * 25;
            break;

        default:
            base = 0;
            break;
        }
        maxMp = base;
        if (equipment[1][0] != -1) {
            maxMp += equipment[1][4];
        }

        // Dodge rate
        dodgeRate = 5;
        if (equipment[1][0] != -1) {
            dodgeRate += equipment[1][2];
        }
        if (equipment[2][0] != -1) {
            dodgeRate += equipment[2][4];
        }
        if (equipment[3][0] != -1) {
            dodgeRate += equipment[3][4];
        }

        // Critical rate
        critRate = 5;
        if (equipment[0][0] != -1) {
            critRate += equipment[0][2];
        }
        if (equipment[2][0] != -1) {
            critRate += equipment[2][3];
        }
        if (equipment[3][0] != -1) {
            critRate += equipment[3][3];
        }

        // Status resistance and the other equipment stats
        statusResist = 0;
        if (equipment[2][0] != -1) {
            statusResist += equipment[2][5];
        }
        if (equipment[3][0] != -1) {
            statusResist += equipment[3][5];
        }

        comboRate = 0;
        if (equipment[0][0] != -1) {
            comboRate += equipment[0][3];
        }

        counterRate = 0;
        if (equipment[0][0] != -1) {
            counterRate += equipment[0][5];
        }

        lifestealPercent = 0;
        if (equipment[0][0] != -1) {
            lifestealPercent += equipment[0][4];
        }

        reflectPercent = 0;
        if (equipment[1][0] != -1) {
            reflectPercent += equipment[1][5];
        }

        // Talents
        game.loadTalents();
        // loadTalents runs before GameWorld.talents is read. talentLevels must be non-null, and
        // only initHero sets it. Rows with level 0 are skipped.
        for (int idx = 0; idx < talentLevels.length; idx++) {
            if (talentLevels[idx][1] <= 0) {
                continue;
            }
            currentTalent = GameWorld.talents[talentLevels[idx][0]];
            // The bonus grows linearly with talent level. Types 7–10 treat it as a percentage, so
            // attack 106 with bonus 10 becomes 116. The rate types add it as points.
            int bonus = currentTalent.bonusPerLevel * talentLevels[idx][1];

            switch (currentTalent.statType) {
            case 7:
                attack = (short)(attack * (bonus + 100) / 100);
                break;

            case 8:
                defense = (short)(defense * (bonus + 100) / 100);
                // Damage reduction is derived from defense, so it must be derived again after the
                // talent changes defense.
                updateDamageReduction();
                break;

            case 9:
                maxHp = maxHp * (bonus + 100) / 100;
                break;

            case 10:
                maxMp = maxMp * (bonus + 100) / 100;
                break;

            case 11:
                critRate += bonus;
                break;

            case 12:
                dodgeRate += bonus;
                break;

            case 13:
                spellCritRate += bonus;
                break;

            case 16:
                comboRate += bonus;
                break;

            case 17:
                lifestealPercent += bonus;
                break;

            case 14:
            case 15:
            default:
                break;
            }
        }

        // maxHp or maxMp may have dropped, for example after removing equipment, so current values
        // are pulled down to match.
        clampStats();
    }

    /**
     * Moves the fighter without changing its home.
     */
    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    /**
     * Snaps to home now and sets pendingReturn, so the next update() snaps again before its state
     * moves anything.
     */
    public final void returnHome() {
        posY = homeY;
        posX = homeX;
        pendingReturn = true;
    }
}
