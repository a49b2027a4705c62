/**
 * Simulates and draws one map character. Each tick, update advances scripted walks, player
 * steering and the optional wander or patrol AI, picks sprite-motion frames for the animation
 * state and moves the pixel position toward a claimed tile; draw then queues the shadow, the
 * sprite and an optional overhead effect. Requested changes go into pending fields (pendingState,
 * nextFacing, targetFacing, nextSpeedDivisor), and update commits them only while the creature
 * rests exactly on its tile, so turns, speed and state changes happen between tiles. Commands
 * report completion through one stored EventScript callback, which fires once and is then cleared.
 */
public final class Creature {

    private GameWorld world;
    /**
     * Ticks per walking cycle: pixels move and frameTimer counts down once every stepFrames ticks;
     * set from stepLevels.
     */
    private int stepFrames;
    /**
     * Counts ticks from 0 up to stepFrames - 1 while walking; the position only advances on the
     * tick where it is 0.
     */
    private int frameCounter;
    /**
     * Pixels per move are tileWidth / speedDivisor; for example, a tile width of 16 with divisor 2
     * gives 8-pixel moves.
     */
    private int speedDivisor;
    /**
     * Requested divisor, copied into speedDivisor only when the creature is on its tile.
     */
    private int nextSpeedDivisor;
    private int moveStep;
    int facing;//朝向码 0~3（上 →0 右 →1下 →2 左 →3）
    int nextFacing;//到达格点时切换为 facing 的朝向码
    int x;//像素坐标 X（行走过程中逐步更新）
    int y;//像素坐标 Y（绘制时也用作深度）
    int lastFacing;//当前移动朝向码
    int targetFacing;//目标朝向码
    int drawX;//绘制坐标 X（镜头跟随）
    int drawY;
    private int dirX = 0;
    private int dirY = 0;
    /**
     * -2 means walking, -1 standing, and any other value is an index into this kind's
     * spriteMotions played as a one-shot action.
     */
    byte animState;
    /**
     * Requested animState, adopted in update only at a tile boundary, which also restarts the
     * frame counters.
     */
    byte pendingState;
    private byte spriteFrame;
    int frameIndex;
    /**
     * -1 disables the AI, 0 is random wandering and 1 is waypoint patrol.
     */
    byte aiMode;
    private short spriteImage;
    boolean passable;
    /**
     * Compared with GameWorld.currentNpc to decide whether this creature takes player steering and
     * stop requests.
     */
    private int npcIndex;
    int kind;
    boolean visible = true;
    private byte spriteOffsetX;
    private byte spriteOffsetY;
    /**
     * Ticks left on the current motion frame; loadFrame reloads it from the motion table only once
     * it reaches zero or below.
     */
    private byte frameTimer = 0;
    private byte spriteFlip;
    private short[][] waypoints;
    /**
     * When set, update returns right after the scripted-walk completion check, so the creature
     * neither animates nor moves.
     */
    boolean frozen;
    private short infoId;
    /**
     * -1 means no overhead effect; otherwise it selects a row of effectSequences.
     */
    private int effectIndex = -1;
    private int effectCycle;
    private int effectPos;
    /**
     * Each row is passed unchanged as the source region for the effect image in draw.
     */
    private byte[][] effectOffsets = {{0, 0, 20, 21}, {20, 0, 20, 21}, {0, 21, 20, 21}, {20, 21, 20, 21}, {0, 42, 20, 21}, {20, 42, 20, 21}
            , {40, 42, 20, 21}, {0, 63, 20, 21}, {20, 63, 20, 21}};
    /**
     * Each row lists effectOffsets indices and is played from its last entry back to its first.
     */
    private byte[][] effectSequences = {{0, 0, 0, 1, 1, 1}, {2, 2, 2, 3, 3, 3}, {6, 6, 6, 6, 6, 6, 5, 5, 5, 5, 5, 5, 4, 4, 4, 4, 4, 4}, {7, 7,
            7, 8, 8, 8}};
    private boolean walking;
    private int targetX;
    private int targetY;
    /**
     * Tile fields hold the claimed destination in pixel units; when at rest, x == tileX and y ==
     * tileY + 1.
     */
    int tileX;
    int tileY;
    boolean atTile;
    private byte pendingDir;
    /**
     * Indexed by setSpeedLevel: level 0 uses divisor 16 (slowest) and level 4 uses divisor 1 (a
     * whole tile per move).
     */
    private static byte[] speedLevels = {16, 8, 4, 2, 1};
    private static byte[] stepLevels = {5, 4, 3, 2, 1};
    private byte idleTimer;
    private static byte idleFrames = 3;
    private byte waypointIndex;
    private boolean stopRequested;
    /**
     * Tiles left for walkSteps, counted down at each tile boundary reached while walking.
     */
    private int stepsLeft;
    private boolean walkingSteps;
    /**
     * Set by setPending and setCooldown; while true, handleInput ignores keys, and the end of the
     * action fires the callback.
     */
    private boolean actionActive;
    private int cooldown;
    /**
     * Whether the last tile claim succeeded; it persists between ticks, so a blocked creature
     * keeps animating without moving.
     */
    private boolean moved;
    private EventScript callback;
    private int callbackArg;

    public Creature(GameWorld world, int index) {
        // The index is cast to byte before it is stored, so values above 127 wrap around; 200, for
        // example, becomes -56.
        this.npcIndex = (byte) index;
        this.world = world;
    }

    //按脚本参数初始化实体的显示与行为标志
    //参数格式：[0]=textId [1]=visible [2]=enableAI [3]=passable [4]=infoId
    public final void init(short[] args) {//实体注册/脚本初始化加载
        EventScript.resolveText(args[0]);//文本引用
        this.visible = EventScript.resolveCondition(args[1]);//变量引用
        // A true condition starts random wandering (mode 0); a false one disables the AI.
        this.aiMode = (byte) (EventScript.resolveCondition(args[2]) ? 0 : -1);//变量引用
        this.passable = EventScript.resolveCondition(args[3]);//变量引用
        this.infoId = args[4];
        this.speedDivisor = 2;
        this.nextSpeedDivisor = 2;
        this.stepFrames = 2;
        this.animState = -1;
        this.pendingState = this.animState;
        this.frameTimer = 0;
        this.frameCounter = 0;
        this.waypointIndex = 0;
        this.frameIndex = 0;
        this.waypoints = null;
        this.frozen = false;
        // The record is read positionally: [0] is the kind, [1] x, [2] and [4] the y terms and [5]
        // the starting facing.
        short[] info = EventScript.lookupRecord(this.infoId);//按 infoId 读取角色数据
        this.kind = (byte) info[0];//类型索引
        this.spriteImage = GameWorld.indexOfName("s" + this.kind);//角色精灵图 ID
        if (this.spriteImage == -1) {
            System.out.println("not find the Sprite`s imageIndex!!");
        }
        this.x = info[1];//x
        // For example, info[2] = 100 and info[4] = 20 give y = 96.
        this.y = info[2] - info[4] + 16;//y
        this.lastFacing = this.targetFacing = info[5];//初始朝向
        this.nextFacing = this.facing = this.lastFacing;
        // Puts the creature at rest on its own tile, so the first update sees atTile as true.
        syncTile();//同步瓦片坐标
    }

    public final void startEffect(int effect) {//附加视觉效果
        this.effectIndex = effect;
        this.effectCycle = 0;
        // Playback starts at the last entry because draw steps effectPos downward.
        this.effectPos = this.effectSequences[this.effectIndex].length - 1;
    }

    public final void syncTile() {//同步像素坐标→瓦片坐标
        this.tileX = this.x;
        // The one-pixel offset means at-tile tests compare y with tileY + 1, as getTileY does.
        this.tileY = this.y - 1;
    }

    //查询角色数据表
    private byte frameValue(byte anim, byte column) {
        if (GameData.spriteMotions[this.kind] == null) {
            return 0;
        }
        if (GameData.spriteMotions[this.kind][anim] == null) {
            return GameData.spriteMotions[this.kind][0][this.frameIndex % GameData.spriteMotions[this.kind][0].length][column];
        }
        return GameData.spriteMotions[this.kind][anim][this.frameIndex][column];
    }

    private void loadFrame(byte anim, boolean mirror) {
        this.spriteFrame = frameValue(anim, (byte) 0);
        // Mirroring XORs the table's flip flag, so a frame that is already flipped becomes
        // unflipped.
        this.spriteFlip = (byte) (mirror ? frameValue(anim, (byte) 1) ^ 1 : frameValue(anim, (byte) 1));//水平翻转
        // Column 4 holds the X offset used when mirrored and column 3 the normal one; both are
        // negated for drawing.
        this.spriteOffsetX = (byte) -frameValue(anim, mirror ? (byte) 4 : (byte) 3);
        this.spriteOffsetY = (byte) -frameValue(anim, (byte) 5);
        // The duration is reloaded only after the timer has run out, so calling loadFrame every
        // tick does not restart the countdown.
        if (this.frameTimer <= 0) {
            this.frameTimer = frameValue(anim, (byte) 2);
        }
    }

    private boolean isWalkable(int px, int py) {//检查瓦片坐标 (px, py) 是否可行走：无实体时查地图，有实体时只允许类型 41/44
        // With control disabled, every tile counts as open.
        if (!ResourceLoader.controlEnabled) {
            return true;
        }
        MapRenderer mr = GameWorld.map;
        Creature npc;
        int npcIdx;
        if ((npcIdx = this.world.findNpcAt(px, py)) == -1) {
            // With no creature on the tile, both map walkability and the absence of a map object
            // are required.
            if (!mr.isWalkable(px, py) || mr.findObjectAt(px, py) != -1) {
                return false;
            }
        } else if ((npc = GameWorld.npcs[npcIdx]).kind != 41 && npc.kind != 44) {
            return false;
        }
        return true;
    }

    /**
     * Checks the single tile one offset beyond (px, py), returning 1 when it is open and
     * Integer.MAX_VALUE when it is blocked.
     */
    private int stepCost(int px, int py, int dx, int dy) {//可行动步数（角色移动相关）
        for (int i = 1; i <= 1; i++) {
            if (isWalkable(px + dx, py + dy)) {
                return i;
            }
        }
        return Integer.MAX_VALUE;
    }

    private boolean canMove(int dx, int dy, int steps) {//连续移动可行性（角色移动相关）
        // At most one tile is checked, and steps of zero or less check nothing and return true.
        for (int i = 1; i <= Math.min(steps, 1); i++) {
            if (!isWalkable(this.tileX + dx * i, this.tileY + dy * i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Order matters: scripted-walk progress first, then the frozen exit, tile-boundary commits and
     * steering, the motion for animState, the draw position and finally the AI, whose requests
     * wait for the next tile boundary.
     */
    public final void update() {
        if (this.walkingSteps) {
            // walkSteps ends only after the count reaches zero and the creature is resting on its
            // tile again.
            if (this.stepsLeft == 0 && this.x == this.tileX && this.y == this.tileY + 1) {
                this.pendingState = -1;
                this.walkingSteps = false;
                // Resets the movement direction to the committed facing, undoing a reversed
                // walkSteps.
                this.targetFacing = this.facing;
                fireFinish();
            }
        } else if (this.walking) {
            // x is matched before y, so walkTo paths are L-shaped, one axis at a time.
            if (this.x < this.targetX) {
                setDirection(1);
            } else if (this.x > this.targetX) {
                setDirection(3);
            } else if (this.y < this.targetY) {
                setDirection(2);
            } else if (this.y > this.targetY) {
                setDirection(0);
            } else {
                this.pendingState = -1;
                this.walking = false;
                fireFinish();
            }
        }
        if (this.frozen) {
            return;
        }
        // drawX and drawY are zeroed and later have x and y added, so they end up equal to the
        // position.
        this.drawX = 0;
        this.drawY = 0;
        this.atTile = this.x == this.tileX && this.y == this.tileY + 1;
        if (this.atTile) {
            // A pending stop for the player creature takes effect only between tiles and only
            // outside scripted walks.
            if (this.animState == -2 && !this.walking && !this.walkingSteps && this.npcIndex == GameWorld.currentNpc && this.stopRequested) {
                this.pendingState = -1;
                this.stopRequested = false;
                this.frameIndex = 0;
            }
            if (this.animState != this.pendingState) {
                this.animState = this.pendingState;
                this.frameTimer = 0;
                this.frameIndex = 0;
                this.frameCounter = 0;
            }
            //玩家控制：按 pendingDir 转向，前方受阻时尝试向两侧绕行
            if (ResourceLoader.controlEnabled && this.animState == -2 && this.npcIndex == GameWorld.currentNpc) {
                byte newFacing;
                // When stageId is 102, the pressed direction is used directly, without the detour
                // logic.
                if (GameWorld.stageId == 102) {
                    setDirection(this.pendingDir);
                } else {
                    byte dir = this.pendingDir;
                    int dx = (dir == 1) ? 1 : (dir == 3) ? -1 : 0;
                    int dy = (dir == 2) ? 1 : (dir == 0) ? -1 : 0;
                    int newX = this.tileX + dx * MapRenderer.tileWidth;
                    int newY = this.tileY + dy * MapRenderer.tileHeight;
                    // A detour is tried only when the block comes from the map or an object, not
                    // from another creature.
                    if (!isWalkable(newX, newY) && this.world.findNpcAt(newX, newY) == -1) {
                        switch (dir) {
                            case 0:
                            case 2:
                                // Worked case: moving up with the tile ahead blocked, if the tile
                                // left of it is open and the right one blocked, costLeft is 1 and
                                // costRight is MAX_VALUE. If the creature's own left tile is open
                                // it turns left (3); with equal costs it keeps the pressed
                                // direction.
                                int costLeft = stepCost(newX, newY, -MapRenderer.tileWidth, 0);
                                int costRight = stepCost(newX, newY, MapRenderer.tileWidth, 0);
                                if ((costLeft < costRight && canMove(-MapRenderer.tileWidth, 0, costLeft)) || (costLeft > costRight && costLeft <= 1 && canMove(-MapRenderer.tileWidth, 0, costLeft) && !canMove(MapRenderer.tileWidth, 0, costRight))) {
                                    newFacing = 3;
                                    break;
                                }
                                if ((costRight < costLeft && canMove(MapRenderer.tileWidth, 0, costRight)) || (costLeft < costRight && costRight <= 1 && canMove(MapRenderer.tileWidth, 0, costRight) && !canMove(-MapRenderer.tileWidth, 0, costLeft))) {
                                    newFacing = 1;
                                    break;
                                }
                                newFacing = dir;
                                break;
                            case 1:
                            case 3:
                                int costUp = stepCost(newX, newY, 0, -MapRenderer.tileWidth);
                                int costDown = stepCost(newX, newY, 0, MapRenderer.tileWidth);
                                if ((costUp < costDown && canMove(0, -MapRenderer.tileWidth, costUp)) || (costUp > costDown && costUp <= 1 && canMove(0, -MapRenderer.tileWidth, costUp) && !canMove(0, MapRenderer.tileWidth, costDown))) {
                                    newFacing = 0;
                                    break;
                                }
                                if ((costDown < costUp && canMove(0, MapRenderer.tileWidth, costDown)) || (costUp < costDown && costDown <= 1 && canMove(0, MapRenderer.tileWidth, costDown) && !canMove(0, -MapRenderer.tileWidth, costUp))) {
                                    newFacing = 2;
                                    break;
                                }
                                newFacing = dir;
                                break;
                            default:
                                newFacing = dir;
                                break;
                        }
                    } else {
                        newFacing = dir;
                    }
                    // Only sets the requested facing; it is committed just below in the same tick
                    // because the creature is at a tile.
                    setDirection(newFacing);
                }
            }
            // 提交朝向
            this.lastFacing = this.targetFacing;
            this.facing = this.nextFacing;
            this.speedDivisor = this.nextSpeedDivisor;
        }
        this.moveStep = MapRenderer.tileWidth / this.speedDivisor;// 计算单步移动像素量
        switch (this.animState) {
            // -2：行走
            case -2:
                // 根据 kind + facing 决定使用哪组 spriteMotions 动画帧
                switch (this.kind) {
                    case 0:
                        if (GameWorld.lockInput) {
                            switch (this.facing) {
                                case 0:
                                    loadFrame((byte) 1, false);
                                    break;
                                case 1:
                                    loadFrame((byte) 2, false);
                                    break;
                                case 2:
                                    loadFrame((byte) 0, false);
                                    break;
                                case 3:
                                    loadFrame((byte) 2, true);
                                    break;
                            }
                            break;
                        } else {
                            switch (this.facing) {
                                case 0:
                                    loadFrame((byte) 4, false);
                                    break;
                                case 1:
                                    loadFrame((byte) 5, false);
                                    break;
                                case 2:
                                    loadFrame((byte) 3, false);
                                    break;
                                case 3:
                                    loadFrame((byte) 5, true);
                                    break;
                            }
                            break;
                        }
                    case 44:
                        loadFrame((byte) 6, false);
                        break;
                    default:
                        switch (this.facing) {
                            case 0:
                                loadFrame((byte) 4, false);
                                break;
                            case 1:
                                loadFrame((byte) 5, false);
                                break;
                            case 2:
                                loadFrame((byte) 3, false);
                                break;
                            case 3:
                                loadFrame((byte) 5, true);
                                break;
                        }
                        break;
                }
                //由 lastFacing 推导移动方向 dirX/dirY
                this.dirX = (this.lastFacing == 1) ? 1 : (this.lastFacing == 3) ? -1 : 0;
                this.dirY = (this.lastFacing == 2) ? 1 : (this.lastFacing == 0) ? -1 : 0;
                // At each boundary the next tile is claimed before the pixels move; if it is
                // blocked, moved is false and the creature walks in place.
                if (this.atTile) {
                    int nx = this.dirX * MapRenderer.tileWidth;
                    int ny = this.dirY * MapRenderer.tileWidth;
                    if (isWalkable(this.tileX + nx, this.tileY + ny)) {//检查前方瓦片是否可行走
                        this.tileX += nx;
                        this.tileY += ny;
                        this.moved = true;
                    } else {
                        this.moved = false;
                    }
                    // The count drops at each boundary even when the step was blocked.
                    if (this.stepsLeft > 0) {
                        this.stepsLeft--;
                    }
                }
                // A move happens every stepFrames ticks, so one tile takes speedDivisor ×
                // stepFrames ticks; divisor 2 with stepFrames 2 takes 4 ticks.
                if (this.moved && this.frameCounter == 0) {
                    this.x += this.dirX * this.moveStep;
                    this.y += this.dirY * this.moveStep;
                }
                this.frameCounter++;
                if (this.frameCounter >= this.stepFrames) {
                    this.frameCounter = 0;
                    this.frameTimer--;
                    if (this.frameTimer <= 0) {
                        this.frameIndex++;
                    }
                    // Kinds 0, 1 and 2 cycle six walk frames and other kinds cycle four; kind 0
                    // facing down restarts at frame 1.
                    if (this.kind == 0 || this.kind == 1 || this.kind == 2) {
                        if (this.frameIndex == 6) {
                            this.frameIndex = 0;
                            if (this.kind == 0 && this.facing == 2) {
                                this.frameIndex = 1;
                            }
                            this.frameTimer = 0;
                            break;
                        }
                    } else if (this.frameIndex == 4) {
                        this.frameIndex = 0;
                        this.frameTimer = 0;
                        break;
                    }
                }
                break;
            // -1：站立
            case -1:
                // Standing uses motions 1, 2 and 0 by facing, with facing 3 mirroring motion 2.
                switch (this.facing) {
                    case 0:
                        loadFrame((byte) 1, false);
                        break;
                    case 1:
                        loadFrame((byte) 2, false);
                        break;
                    case 2:
                        loadFrame((byte) 0, false);
                        break;
                    case 3:
                        loadFrame((byte) 2, true);
                        break;
                }
                this.stopRequested = false;
                // Unlike walking, the standing frame timer drops on every tick, not once per
                // stepFrames.
                this.frameTimer--;
                if (this.frameTimer <= 0) {
                    this.frameIndex++;
                }
                if (this.frameIndex == (GameData.spriteMotions[this.kind] == null ? 0 : GameData.spriteMotions[this.kind][0].length)) {
                    this.frameIndex = 0;
                    this.frameTimer = 0;
                }
                // The cooldown runs only while standing, which is the state setCooldown requests,
                // and the callback fires on the tick it reaches zero.
                if (this.cooldown > 0 && --this.cooldown == 0) {// 冷却完成，回调通知
                    this.actionActive = false;
                    fireFinish();
                    break;
                }
                break;
            default:// 其他动作：按 animState 播放一遍后复位
                // One-shot motions are mirrored when facing right (1), the opposite of the walking
                // case.
                loadFrame(this.animState, this.facing == 1);
                this.frameTimer--;
                if (this.frameTimer <= 0) {
                    this.frameIndex++;
                }
                // At the end of a pass, kind 37 chains motion 8 to 7 and 6 to 10, and kind 44
                // chains 8 to 6; otherwise pendingState is unchanged, so the same motion plays
                // again.
                if (this.frameIndex == (GameData.spriteMotions[this.kind] == null ? 0 : GameData.spriteMotions[this.kind][this.animState].length)) {
                    if (this.kind == 37) {
                        if (this.animState == 8) {
                            this.pendingState = 7;
                        }
                        if (this.animState == 6) {
                            this.pendingState = 10;
                        }
                    } else if (this.kind == 44 && this.animState == 8) {
                        this.pendingState = 6;
                    }
                    this.frameIndex = 0;
                    this.frameTimer = 0;
                    if (this.actionActive) {
                        fireFinish();
                        this.actionActive = false;
                    }
                }
                break;
        }
        //累加绘制坐标
        this.drawX += this.x;
        this.drawY += this.y;
        if (this.aiMode == -1) {//行为 AI 未启用，直接返回
            return;
        }
        // With control disabled, an AI walk that no script is driving reverts to standing.
        if (!ResourceLoader.controlEnabled) {
            if (this.animState == -2 && !this.walking && !this.walkingSteps) {
                this.pendingState = -1;
            }
            return;
        }
        switch (this.aiMode) {
            // 随机游走
            case 0:
                // AI decisions are taken only at frame 0, so their pace follows the animation
                // cycle.
                if (this.frameIndex == 0) {
                    switch (this.animState) {
                        case -2:
                            // When wandering starts, idleTimer is 1, so the creature walks through
                            // one more decision point and then stops, resetting the timer to
                            // idleFrames.
                            if (this.idleTimer > 0) {// 计时未到，继续行走
                                this.idleTimer--;
                                this.pendingState = -2;
                                break;
                            } else {// 计时器到，立刻停下
                                this.pendingState = -1;
                                this.idleTimer = idleFrames;
                                break;
                            }
                        case -1:
                            if (this.idleTimer > 0) {// 未到 N 帧，原地继续等待
                                this.idleTimer = (byte) (this.idleTimer - 1);
                                break;
                            } else {// 停：随机转向 + 随机决定下次行为
                                byte[] dirs = {0, 2, 3, 1};// up, down, left, right
                                setDirection(dirs[GameWorld.randomUpTo(dirs.length - 1)]);// 随机转向
                                // 随机决定继续停下（-1）或行走（-2）
                                byte[] choices = {-1, -1, -1, -2, -2};
                                // The choices hold three standing entries and two walking entries.
                                this.pendingState = choices[GameWorld.randomUpTo(choices.length - 1)];
                                this.idleTimer = this.pendingState == -2 ? 1 : idleFrames;// 行走：走一段后再决策；停：N 帧后再切换决策
                                break;
                            }
                    }
                }
                break;
            // 路线巡逻
            case 1:
                // Without waypoints, the current targetX and targetY are kept.
                if (this.waypoints != null) {
                    this.targetX = this.waypoints[this.waypointIndex][0];
                    this.targetY = this.waypoints[this.waypointIndex][1];
                }
                if (this.x < this.targetX) {
                    setDirection(1);
                } else if (this.x > this.targetX) {
                    setDirection(3);
                } else if (this.y < this.targetY) {
                    setDirection(2);
                } else if (this.y > this.targetY) {
                    setDirection(0);
                } else {
                    this.pendingState = -1;
                    // Arriving advances to the next point and wraps around; with three points,
                    // index 2 goes back to 0.
                    this.waypointIndex = (byte) ((this.waypointIndex + 1) % this.waypoints.length);
                }
                // Any state other than walking is turned back into walking, so a stop set on
                // arrival lasts at most until it is committed.
                if (this.animState != -2) {
                    this.pendingState = -2;
                    break;
                }
                break;
        }
    }

    /**
     * The last argument of each draw call is the depth key, which is y + 30 in the usual case.
     * Sprites without clips draw the whole image, sprites with clips but no frame data draw one
     * region, and the rest are composed from frame parts.
     */
    public final void draw() {
        if (!(!this.visible || this.spriteImage == -1)) {
            //除以下类型外绘制脚下阴影
            switch (this.kind) {
                case 12:
                case 24:
                case 25:
                case 28:
                case 31:
                case 32:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                    break;
                default:
                    // The shadow's y term simplifies to y - 4.
                    GameWorld.drawShadow(this.x + 8, (this.y - 4) - 4 + 4, 16, 8, 0, this.y + 30);
                    break;
            }
            if (GameData.spriteClips[this.kind] == null) {
                if (GameData.spriteMotions[this.kind] == null) {
                    // Sprites with no motion data are centered horizontally on a 16-pixel
                    // footprint.
                    ResourceCache.addImage(this.spriteImage, this.x + ((16 - ResourceCache.getImage(this.spriteImage).getWidth()) / 2), (this.y - 4) + 4, 36, (byte) 0, this.y + 30);
                } else if (this.kind == 41) {
                    ResourceCache.addImage(this.spriteImage, this.x + this.spriteOffsetX + 8, ((this.y - 4) + this.spriteOffsetY) - 4 + 4, 36, (byte) 0, this.y + 20);
                } else {
                    ResourceCache.addImage(this.spriteImage, this.x + this.spriteOffsetX + 8, ((this.y - 4) + this.spriteOffsetY) - 4 + 4, 36, (byte) 0, this.y + 30);
                }
            } else if (GameData.spriteFrames[this.kind] == null) {
                // Kind 57 uses the fixed depth 2000 instead of its y position.
                ResourceCache.addImageBytesRegion(this.spriteImage, this.x + this.spriteOffsetX + 8, ((this.y - 4) + this.spriteOffsetY) - 4 + 4, GameData.spriteClips[this.kind][this.spriteFrame], 36, this.spriteFlip == 0 ? (byte) 0 : (byte) 1, this.kind == 57 ? 2000 : this.y + 30);
            } else if (this.kind == 44) {
                ResourceCache.drawFrameParts(this.spriteImage, GameData.spriteFrames[this.kind], GameData.spriteClips[this.kind], this.x + this.spriteOffsetX + 8, ((this.y - 4) + this.spriteOffsetY) - 4 + 4, this.spriteFrame, this.spriteFlip != 0, 20);
            } else {
                ResourceCache.drawFrameParts(this.spriteImage, GameData.spriteFrames[this.kind], GameData.spriteClips[this.kind], this.x + this.spriteOffsetX + 8, ((this.y - 4) + this.spriteOffsetY) - 4 + 4, this.spriteFrame, this.spriteFlip != 0, this.y + 30);
            }
            if (this.effectIndex != -1) {
                // The depth of y + 5000 places the effect above the sprites drawn by this code,
                // including its own creature.
                ResourceCache.addImageBytesRegion(100, this.x - 2, this.y - 48, this.effectOffsets[this.effectSequences[this.effectIndex][this.effectPos]], 36, (byte) 0, this.y + 5000);
                // Each wrap adds an extra count, so the effect ends after 18 counts: 16 draws for
                // a six-entry sequence and 18 draws for the eighteen-entry one.
                if (--this.effectPos < 0) {
                    this.effectPos = this.effectSequences[this.effectIndex].length - 1;
                    this.effectCycle++;
                }
                this.effectCycle++;
                if (this.effectCycle >= 18) {
                    this.effectCycle = 0;
                    this.effectIndex = -1;
                    GameScreen.offsetY++;
                    fireFinish();
                }
            }
        }
    }

    public final void setSpeedLevel(int level) {//移动速度
        // Levels past the table are ignored, and a negative level throws
        // ArrayIndexOutOfBoundsException; the speed applies at the next tile.
        if (level >= speedLevels.length) {
            return;
        }
        this.nextSpeedDivisor = speedLevels[level];
    }

    public final void setStepLevel(int level) {//动画速度（步子）
        // Takes effect immediately, unlike the speed level.
        if (level >= stepLevels.length) {
            return;
        }
        this.stepFrames = stepLevels[level];
    }

    //方向键输入
    public final void handleInput(int event) {
        // Keys are ignored during walkTo, walkSteps and pending actions; the direction is only
        // stored here and is applied by update at the next tile.
        if (this.walking || this.actionActive || this.walkingSteps) {
            return;
        }
        if (!ResourceLoader.controlEnabled) {
            return;
        }
        switch (event) {
            case -4:
            case 54:
                //右方向键或数字键 6：向右
                this.pendingState = -2;
                this.pendingDir = 1;
                resetAction();
                return;
            case -3:
            case 52:
                //左方向键或数字键 4：向左
                this.pendingState = -2;
                this.pendingDir = 3;
                resetAction();
                return;
            case -2:
            case 56:
                //下方向键或数字键 8：向下
                this.pendingState = -2;
                this.pendingDir = 2;
                resetAction();
                return;
            case -1:
            case 50:
                //上方向键或数字键 2：向上
                this.pendingState = -2;
                this.pendingDir = 0;
                resetAction();
                return;
            default:
                return;
        }
    }

    /**
     * Restarting the frame only when standing keeps an ongoing walk animation smooth.
     */
    private void resetAction() {//清除停步标志，站立时重置帧
        this.stopRequested = false;
        if (this.animState == -1) {
            this.frameIndex = 0;
        }
    }

    public final void requestStop() {//标记在走完当前格后停下
        if (!ResourceLoader.controlEnabled) {
            return;
        }
        this.stopRequested = true;
    }

    public final void setState(int state) {//直设动画状态
        // Applied at the next tile boundary, with no completion callback unless setPending is
        // used.
        this.pendingState = (byte) state;
    }

    public final void setDirection(int direction) {//设置朝向
        // Both values are committed at the next tile; targetFacing becomes lastFacing, which sets
        // the movement direction.
        this.targetFacing = direction;
        this.nextFacing = this.targetFacing;
    }

    /**
     * Completes, firing the callback, once x and y equal the target.
     */
    public final void walkTo(int x, int y) {//行走到目标坐标
        this.targetX = x;
        this.targetY = y;
        this.pendingState = -2;
        this.walking = true;
    }

    public final void walkSteps(boolean reverse, int steps) {//沿当前朝向（reverse 时反向）行走 steps 格后停下
        if (reverse) {
            // Only the movement direction is reversed; nextFacing is unchanged, so the creature
            // backs up while still facing the same way. lastFacing 1, for example, gives 3.
            this.targetFacing = (this.lastFacing + 2) % 4;
        }
        this.stepsLeft = steps;
        this.pendingState = -2;
        this.walkingSteps = true;
    }

    public final void setPending(int pendingState) {//预设待执行动作
        // The callback fires at the end of the motion's pass.
        this.actionActive = true;
        this.pendingState = (byte) pendingState;
    }

    public final void setCooldown(int ticks) {//设置冷却计数器
        this.actionActive = true;
        this.cooldown = ticks;
        // The cooldown counts only while standing, so the standing request comes with it.
        this.pendingState = -1;
    }

    public final void setPosition(int x, int y, int facing) {//瞬移到指定坐标
        this.visible = true;
        this.x = x;
        this.y = y;
        // All facing fields are set at once, bypassing the at-tile commit.
        this.nextFacing = facing;
        this.targetFacing = facing;
        this.lastFacing = facing;
        this.facing = facing;
        syncTile();
    }

    public final void hide() {//隐藏实体
        this.visible = false;
    }

    public final void setOnFinish(EventScript callback, int label) {//注册动作完成回调
        // Any earlier callback fires first, so replacing it never drops a pending completion.
        fireFinish();
        this.callback = callback;
        this.callbackArg = label;
    }

    private void fireFinish() {//触发并清除回调
        if (this.callback == null) {
            return;
        }
        this.callback.completeLabel(this.callbackArg);
        // The callback is cleared after it is invoked, so each one fires once.
        this.callback = null;
    }

    public final int getTileX() {
        return this.tileX;
    }

    public final int getTileY() {
        // Adds back the one-pixel offset from syncTile, giving the y the creature rests at.
        return this.tileY + 1;
    }

    // 绑定巡逻点到 waypoints 数组，启用 aiMode=1 巡逻 AI
    final void setWaypoints(short[] waypoints) {
        this.aiMode = 1;
        // The input is a flat list of x, y pairs; an odd trailing value is dropped, so length 5
        // gives 2 points.
        this.waypoints = new short[waypoints.length / 2][2];
        for (int i = 0; i < this.waypoints.length; i++) {
            this.waypoints[i][0] = waypoints[i << 1];
            this.waypoints[i][1] = waypoints[1 + (i << 1)];
        }
    }

    final void setSprite(int type) {//运行时切换图片，通过名称查找图片资源索引
        this.kind = (byte) type;
        // If no image has that name, spriteImage becomes -1 and draw skips the creature.
        this.spriteImage = GameWorld.indexOfName("s" + type);
    }
}
