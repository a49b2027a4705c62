#!/usr/bin/env python3
"""Writes the game's placeholder resources into src/main/resources/.

Run from anywhere:  python3 tools/gen_resources.py
Deterministic, stdlib only. Formats: shared/notes/resources.md (where it differs, the Java readers win).
All numbers are big-endian, as java.io.DataInputStream reads them.
"""
import os, re, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
OUT = os.path.join(ROOT, 'src', 'main', 'resources')


def h(*v): return b''.join(struct.pack('>H', x & 0xFFFF) for x in v)   # shorts
def b(*v): return bytes(x & 0xFF for x in v)                              # bytes
def i32(*v): return b''.join(struct.pack('>i', x) for x in v)
def jstr(s): e = s.encode('utf-8'); return h(len(e)) + e                  # short length + UTF-8
def shorts(a): return h(len(a), *a)                                       # short count + shorts


def write(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def package(entries, end_only=False):
    """'A', count, u8-length names, then offsets, then the entries stored back to back.
    Format E (sPackage.dat, end_only): one END offset per entry.
    Format P (the others): a (start, end) pair per entry."""
    head = h(0x41, len(entries))
    for name, _ in entries:
        head += b(len(name.encode())) + name.encode()
    pos, data = 0, b''
    for _, d in entries:
        head += i32(pos + len(d)) if end_only else i32(pos, pos + len(d))
        pos += len(d)
        data += d
    return head + data


def png(w, hgt, rgb, mask=None):
    """8-bit PNG of one colour: opaque RGB (colour type 2), or RGBA (6), clear where not mask(x, y)."""
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    row = lambda y: bytes(rgb) * w if mask is None else b''.join(
        bytes(rgb) + (b'\xff' if mask(x, y) else b'\0') for x in range(w))
    raw = b''.join(b'\0' + row(y) for y in range(hgt))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, hgt, 8, 2 if mask is None else 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


# ---------------------------------------------------------------- EventScript assembler
# Operand tokens (16 bit, top 3 bits = class):
def V(n): return 0xA000 | n if n >= 0 else 0xC000 | -n   # inline literal value (|n| < 8192)
TRUE, FALSE, NONE = 0xE000, 0xE001, 0x1FFF                # literal conditions; text "null"


class Scene:
    """One stage entry of scene/sPackage.dat. S/C/R add to the pools and return tokens."""
    def __init__(self):
        self.strs, self.recs = [], []

    def S(self, text):            # text token (also a string-valued operand)
        if text not in self.strs:
            self.strs.append(text)
        return self.strs.index(text)

    def C(self, expr):            # condition token: boolean expression from the string pool
        return 0x2000 | self.S(expr)

    def R(self, row):             # record token (lookupRecord): a row of the record table
        self.recs.append(list(row))
        return len(self.recs) - 1

    def build(self, stype, title, mapname, enemies, npcs, scripts):
        """npcs: (name, visible, wanders, solid, (kind, col, row, facing)); row 0 = the player.
        npc[3] is written as "not solid": GameWorld.findNpcAt skips NPCs whose flag is true.
        scripts: (header0, event slot, trigger text or None, repeatable, [records]);
        header0 0 = entry script (runs while loading), 1 = normal script.
        config[0,3,4,5] and header[0] must be literals (read before the pools)."""
        cfg = [V(stype), self.S(title), self.S(mapname), V(0), V(0), V(0), self.R(enemies)]
        out = shorts(cfg) + h(len(npcs))
        for name, vis, wander, solid, (kind, col, row, face) in npcs:
            info = self.R((kind, 16 * col, 16 * (row + 1), 0, 16, face))   # feet at the tile bottom
            out += shorts([self.S(name), TRUE if vis else FALSE, TRUE if wander else FALSE,
                           FALSE if solid else TRUE, info])
        out += h(len(scripts))
        for kind, slot, trig, rep, recs in scripts:
            out += shorts([V(kind), V(slot), self.S(trig) if trig else NONE, TRUE if rep else FALSE])
            out += h(len(recs)) + b''.join(shorts(r) for r in recs)
        out += h(len(self.strs)) + b''.join(jstr(s) for s in self.strs)
        out += h(0)                                                  # int pool: unused
        return out + h(len(self.recs)) + b''.join(shorts(r) for r in self.recs)


# Script ops used here (full list: resources.md 2.5; the code is EventScript.execRecord).
# W = the script waits there: for the box(es) to be dismissed (GameScreen), the NPC's walk or
# animation (Creature), the camera (MapRenderer), or the bars/columns (GameWorld).
def XY(col, row): return V(16 * col), V(16 * (row + 1))    # pixel position of a tile, as creatures use
def SAY(sc, text): return [37, sc.S(text)]                 # message box, W
def TALK(sc, name, text): return [4, V(0), V(0), sc.S(name), sc.S(text)]  # box with the speaker, W
def ASK(sc, question, options): return [16, FALSE, sc.S(question), sc.S(options)]  # 'a,b' -> choice 0,1
def PAGES(sc, text): return [36, V(0), sc.S(text)]         # full-screen text, 11 chars x 6 lines a page
def END(v=0): return [1, V(v)]                             # end; sets the script's event flag to v
def CONTROL(on=True): return [5, TRUE if on else FALSE]    # player control + trigger checks
def GOTO(stage, col, row, face):                           # queue a stage change, applied by op 7
    return [2, V(stage), *XY(col, row), V(face), TRUE]
def DONE(): return [7, V(0)]                               # finish, re-arm, apply a queued change
def AREA(col, row): return 'area,%d,%d,2,2' % (16 * col, 16 * (row + 1))  # one-tile trigger
# gifts (9 = add), each shows its "获得…" box, W
def ITEM(i, n): return [3, V(9), V(i), V(n)]               # item.dat -> itemList
def EXP(n): return [30, V(9), V(0), V(n)]                  # roles[party].exp, capped at expNeeded
def GOLD(n): return [31, V(9), V(n)]
def EQUIP(i): return [26, V(9), V(i), V(0)]                # equip.dat -> equipList
def SOUL(i, n, grade): return [29, V(i), V(0), V(grade), V(n)]  # soul.dat -> soulList; grade 0..2
def TASK(i): return [27, V(9), V(i), V(1)]                 # other.dat -> eventItems
# NPCs (index = row of the npc list, 0 = player)
def PLACE(npc, col, row, face): return [10, V(npc), V(0), *XY(col, row), V(face)]  # and show
def HIDE(npc): return [11, V(npc)]
def FACE(npc, d): return [12, V(npc), V(d)]
def WALK(npc, col, row): return [8, V(npc), *XY(col, row)]  # x first, then y; W
def RUN(npc, col, row):   # op 13 (speed 4: 16 px a step) waits for the NPC's next finish event,
    return [[0xEF], [13, V(npc), V(4)], WALK(npc, col, row), [0xEE]]   # which the walk beside it fires
def STEPS(npc, n, back): return [14, V(npc), TRUE if back else FALSE, V(n), FALSE]  # straight on, W
def ACT(npc): return [15, V(npc), V(0)]     # action state 13 played once (needs s<kind>_m slot 13), W
def STATE(npc, s): return [51, V(npc), V(s)]               # -1 = stand
def LOOP_ACT(npc): return [61, V(npc), V(5)]               # action state 13, looping, no wait
def STAND(npc): return [80, V(npc), V(4)]                  # state -1
def BALLOON(npc, kind): return [64, V(npc), V(kind)]       # emote over the head (image face), W
def CAMERA(sc, target): return [17, sc.S(target)]          # 'npc' follows it, 'x,y' fixed point; W
# screen
def BARS(on): return [59 if on else 60]                    # letterbox in (control off) / out, W
def COLUMNS(open_): return [63, TRUE if open_ else FALSE]  # black columns close / open, W
def FLASH(n, red): return [53, V(n), V(1 if red else 0)]
def STROBE(n): return [65, V(n), V(0)]                     # n frames black/white
def SHAKE(ticks): return [54, V(ticks)]
def WEATHER(kind): return [70, V(kind)]                    # 0 none, 1 rain, 2 petals
def EFFECT(kind, col, row): return [32, V(kind), *XY(col, row), V(0)]
def GLOW(kind, x, y, owner): return [33, V(kind), V(x), V(y), V(0), V(-1), V(owner)]  # effect looping
def UNGLOW(owner): return [34, V(owner)]                   # until its owner's effects are removed
def MARKER(sc, stage=None, col=0, row=0):                  # taskflag arrow on a tile; MARKER(sc) clears
    return [62, sc.S('null' if stage is None else '%d,%d,%d' % (stage, 16 * col + 10, 16 * (row + 1)))]
def WAIT(n): return [9, V(n)]                              # pause every script for n updates
def PAUSE(): return [28, V(0), V(0), V(0)]                 # W one frame
def SET(sc, var, value): return [6, sc.S(var), sc.S(str(value))]   # e.g. SET(sc, 'event[4]', 1)
def TEACH(role, skill_id): return [25, V(9), V(role), V(skill_id)]  # roles[role] learns a skill
def FOE(fighter_id): return [20, V(fighter_id)]            # queue an enemy (fighter.dat row)
def FIGHT(sc, retry): return [21, FALSE, TRUE if retry else FALSE, sc.S('0')]  # start the queued battle
def SHOP_ITEMS(sc, ids): return [40, sc.R(ids)]            # item shop (item.dat ids), W until closed
def SHOP_EQUIPS(sc, ids): return [88, sc.R(ids)]           # equipment shop (equip.dat ids)
def CLEAR_SHOP(): return [42]
def SPARKS(): return [84]                                  # particle burst over the player, W
def RINGS(): return [86]                                   # rings around the player on / off
def GODLIGHT(on): return [50, TRUE if on else FALSE]       # light band sweeping the map
def STARS(): return [66]
def MENU_ENTRY(n): return [79, V(n)]                       # open field-menu entry n (7 = tasks), W                                   # reset the starfield (stage type 13)
def IF(sc, cond, then, other=()):                          # record lists; cond is an expression
    return [[0xFF, sc.C(cond)], *then, *([[0xED], *other] if other else []), [0xFE]]

PLAYER, CHIEF, TELLER, CHEST, BOY, TRAINER = range(6)
STORY = ('很久以前，山道上住着一只修炼千年的狐妖。它常在月夜化作少女，在林间唱歌。'
         '有个砍柴的少年听了三年，终于鼓起勇气去见她。狐妖感动，送他一块玉佩，'
         '从此妖怪不再下山。可是玉佩后来丢了，山道上的妖怪又多了起来……')


def stage0():
    sc = Scene()
    return sc.build(0, '新手村', 'm0', (3, 4), [
        ('主角', True, False, True, (0, 9, 11, 2)),     # player, facing down
        ('村长', True, False, True, (1, 11, 11, 3)),     # standing, solid NPC, facing left
        ('说书人', True, False, True, (4, 8, 10, 2)),
        ('宝箱', True, False, True, (24, 10, 10, 2)),
        ('小童', False, False, True, (3, 18, 13, 3)),    # hidden until the cut-scene
        ('武师', True, False, True, (5, 12, 13, 3)),
    ], [
        (0, -1, None, False, [   # entry: runs at every load of the stage
            *IF(sc, 'event[1]=0', [GLOW(15, 152, 168, 1)], [HIDE(CHEST)]),   # glow above the chest
            *IF(sc, 'event[2]=0', [MARKER(sc, 0, 8, 12)]),
            *IF(sc, 'event[4]=1', [SET(sc, 'event[4]', 0),                    # back from the sparring
                                   *IF(sc, 'isWin', [SAY(sc, '武师：好身手！'), GOLD(50)],
                                       [SAY(sc, '武师：再练练吧。')])]),
            CONTROL(), END()]),
        (1, -1, 'sprite,%d' % TRAINER, False, [   # teaches two skills once, then a sparring battle
            *IF(sc, 'event[3]=0', [SET(sc, 'event[3]', 1), TEACH(0, 2), TEACH(0, 5),
                                   SAY(sc, '武师传授了#G治疗术#A和#G招式5#A。')]),
            ASK(sc, '要切磋吗?', '是,否'),
            *IF(sc, 'choice=0', [SET(sc, 'event[4]', 1), FOE(3), FIGHT(sc, True)]),
            END()]),
        (1, -1, 'sprite,%d' % CHIEF, False, [SAY(sc, '村长：村外的山道上常有妖怪出没，千万小心！'),
                                             MENU_ENTRY(7), SAY(sc, '村长：山道上的事就拜托你了。'), END()]),
        (1, -1, 'sprite,%d' % TELLER, False, [   # talk: a question, the answer picks what follows
            TALK(sc, '说书人', '老朽说了一辈子书，村里的旧事都在这肚子里。'),
            ASK(sc, '要听故事吗?', '是,否'),
            *IF(sc, 'choice=0', [PAGES(sc, STORY)], [SAY(sc, '那就下次再来吧。')]),
            END()]),
        (1, 1, 'sprite,%d' % CHEST, False, [     # one-shot: every kind of gift
            SAY(sc, '打开了宝箱！'), ITEM(0, 3), ITEM(11, 1), EXP(5), GOLD(100), EQUIP(0), SOUL(0, 2, 1), TASK(0),
            UNGLOW(1), HIDE(CHEST), END(1)]),
        (1, 2, AREA(8, 12), False, [             # one-shot cut-scene on the marked tile
            MARKER(sc), BARS(True), BALLOON(PLAYER, 0),
            PLACE(BOY, 18, 13, 3), CAMERA(sc, str(BOY)), WALK(BOY, 8, 13), FACE(BOY, 0),
            ACT(BOY), STATE(BOY, -1), TALK(sc, '小童', '不好了！山道上的妖怪冲进村子来了！'),
            CAMERA(sc, '300,380'), WEATHER(1), SHAKE(30), FLASH(3, True), EFFECT(58, 15, 20), STROBE(6),
            CAMERA(sc, str(PLAYER)), BALLOON(BOY, 2), STEPS(PLAYER, 1, True),
            TALK(sc, '主角', '别怕，快去村长那里躲好！'),
            LOOP_ACT(BOY), WAIT(15), STAND(BOY), *RUN(BOY, 18, 13),
            COLUMNS(False), HIDE(BOY), WEATHER(0), COLUMNS(True), PAUSE(), BARS(False),
            CONTROL(), END(1)]),
        (1, -1, AREA(19, 12), False, [GOTO(1, 1, 10, 1), DONE()]),   # east gap -> stage 1
    ])


def stage1():
    sc = Scene()
    return sc.build(1, '山道', 'm1', (3, 4), [
        ('主角', True, False, True, (0, 1, 10, 1)),
        ('商人', True, False, True, (1, 3, 9, 2)),
        ('祭坛', True, False, True, (24, 3, 11, 0)),
    ], [
        (0, -1, None, False, [WEATHER(2), CONTROL(), END()]),          # petals on the mountain road
        (1, -1, 'sprite,1', False, [                                   # the merchant's two shops
            ASK(sc, '客官要买什么?', '药品,装备'),
            CLEAR_SHOP(),
            *IF(sc, 'choice=0', [SHOP_ITEMS(sc, (0, 2, 8, 11))], [SHOP_EQUIPS(sc, (0, 1, 2))]),
            END()]),
        (1, -1, 'sprite,2', False, [                                   # the altar's light show
            SPARKS(), SAY(sc, '祭坛上灵光四射！'), RINGS(), GODLIGHT(True),
            SAY(sc, '光环笼罩着你。'), RINGS(), GODLIGHT(False), END()]),
        (1, -1, AREA(0, 10), False, [GOTO(0, 18, 12, 3), DONE()]),   # west gap -> stage 0
        (1, -1, AREA(15, 10), False, [GOTO(2, 1, 10, 1), DONE()]),   # east gap -> the starry sky
    ])


def stage2():
    sc = Scene()
    return sc.build(13, '星空', 'm1', (3, 4), [     # stage type 13: a starfield instead of tiles
        ('主角', True, False, True, (0, 1, 10, 1)),
    ], [
        (0, -1, None, False, [STARS(), CONTROL(), END()]),
        (1, -1, AREA(0, 10), False, [GOTO(1, 14, 10, 3), DONE()]),   # back to the mountain road
    ])


# ---------------------------------------------------------------- maps
GRASS, WALL = 0, 1   # indices into layer 0's name list


def tilemap(cols, rows, walls, doors):
    """2 layers of 16x16 tiles, cells column-major. Layer 0: grass (walkable, 0x8000) with a wall
    border, wall blocks (c0, r0, c1, r1) inclusive and border gaps `doors`; layer 1: empty (0xFF)."""
    cells = bytearray()
    for c in range(cols):
        for r in range(rows):
            wall = c in (0, cols - 1) or r in (0, rows - 1)
            wall = wall or any(c0 <= c <= c1 and r0 <= r <= r1 for c0, r0, c1, r1 in walls)
            cells.append(WALL if wall and (c, r) not in doors else GRASS)
    names = h(2) + b(5) + b'grass' + h(0x8000) + b(4) + b'wall' + h(0)
    layer1 = b(cols, rows, 16, 16) + b'\xff' * (cols * rows) + h(0)
    return b(2) + b(cols, rows, 16, 16) + bytes(cells) + names + layer1


# ---------------------------------------------------------------- images
def image_size(n):
    if n == 's40':
        return 256, 256      # also the sheet of every addImageArrayRegion (cursor, GameData rects)
    for pre, size in (('s', (16, 24)), ('f', (40, 48)), ('e', (32, 32))):
        if re.fullmatch(pre + r'\d+', n):
            return size
    if n in ('title', 'openimg', 'loading', 'menu'):
        return 240, 320
    return SIZES.get(n, (64, 64))


# minimum sizes for the regions the drawing code cuts (resources.md 3); others: 64x64
SIZES = {'24': (88, 26), '27': (60, 48), '28': (112, 112), '36': (85, 49), '37': (48, 85),
         'att1': (45, 22), 'att2': (16, 16), 'bbg1': (120, 270), 'bFrame': (240, 73),
         'bomb': (60, 41), 'bomb1': (60, 41), 'bt_arrow1': (51, 28), 'bt_line': (62, 35),
         'bt_menu1': (140, 24), 'bt_num': (66, 7), 'bt_num1': (140, 14), 'bt_num2': (130, 14),
         'bt_num3': (130, 14), 'button2': (67, 24), 'critNum': (180, 19), 'd1': (48, 32),
         'd24': (24, 11), 'd40': (20, 27), 'd56': (35, 21), 'd59': (108, 24), 'def1': (76, 23),
         'def2': (16, 16), 'down': (25, 7), 'up': (25, 7), 'face': (60, 84), 'fire': (129, 63),
         'flower': (48, 5), 'gift_6': (54, 23), 'godshow': (240, 32), 'iscon': (30, 16),
         'iscon1': (30, 16), 'miss': (30, 16), 'jian': (41, 61), 'num2': (70, 10), 'p': (11, 33),
         'point': (30, 13), 'rain': (18, 12), 'scroll1': (68, 30), 'st0': (112, 28),
         'st1': (40, 13), 'st2': (35, 57), 'st4': (34, 17), 'star': (105, 28), 'taskflag': (72, 60)}


# see-through images: the quest marker (op 62) is a 16x16 arrow at the bottom of its 55x60 region
MASKS = {'taskflag': lambda x, y: y >= 44 and abs(2 * x - 54) <= 59 - y}


def motion(*slots):
    """A creature's s<kind>_m: (slot, [offY of each frame]); frame = [image 0, no flip, 3 ticks,
    offX 8 and 8 mirrored (so it is drawn where a creature without the table is), offY, 0]."""
    return b(len(slots)) + b''.join(b(slot, len(ys)) + b''.join(b(0, 0, 3, 8, 8, y, 0) for y in ys)
                                    for slot, ys in slots)


def colour(name):
    c = zlib.crc32(name.encode()).to_bytes(4, 'big')
    return [64 + x % 160 for x in c[:3]]


# ---------------------------------------------------------------- tables
def fighter(name, rank, skills, cat, lvl, hp, exp, gold, atk, weight):
    return (jstr(name) + b(rank) + jstr(skills) + b(cat, lvl) + i32(hp) + h(exp, gold, atk)
            + b(weight, 0) + b(0, 0, 0, 0, 0))   # speed (damage reduction %), 5 resistances


def skill(name, kind=1, target=3, values='100', hits='0', extra='null', mp=0):
    """kind: 1 physical, 2 magic, 3 fixed, 4 heal %atk, 6 heal %maxHP; target: 1 one ally, 3 one enemy.
    hits = hit ticks (one per value). extra = status groups of 4 [id+2, chance%, value, turns];
    the field heal (Fighter.useSkill) reads extra[0] as its % instead (chance 0 = no status)."""
    return (jstr(name) + jstr(name + '。') + b(kind, target, 0, 0, 0) + jstr(values) + jstr(hits)
            + jstr(extra) + b(0, 0) + h(mp) + b(0, 0))


ITEMS = [  # name, battle-use tier (1 = not in battle), target, hp, hp%, mp, mp%, effect, price
    ('金创药', 0, 1, 200, 20, 0, 0, 0, 50), ('大还丹', 0, 1, 1000, 60, 0, 0, 0, 300),
    ('回灵散', 0, 1, 0, 0, 150, 20, 0, 60), ('凝神丹', 0, 1, 0, 0, 800, 60, 0, 350),
    ('群疗散', 0, 2, 1000, 50, 0, 0, 0, 500), ('群灵散', 0, 2, 0, 0, 1000, 50, 0, 500),
    ('玉露丸', 0, 1, 800, 0, 600, 0, 0, 400), ('九转丹', 0, 1, 0, 60, 0, 50, 0, 600),
    ('清心丹', 0, 1, 0, 100, 0, 100, 9, 800), ('还魂丹', 0, 5, 200, 20, 200, 20, 1, 500),
    ('解毒散', 0, 1, 0, 0, 0, 0, 9, 80), ('潜力果', 1, 1, 0, 0, 0, 0, 11, 1000)]
SOULS = ['攻击', '防御', '生命', '灵力', '暴击', '回避', '连击', '吸血', '反击', '反弹', '抗性']
TALENTS = {7: '力量', 8: '坚韧', 9: '体魄', 10: '灵性', 11: '会心', 12: '身法', 13: '震慑',
           16: '御火', 17: '御毒'}


def tables():
    t = {}
    t['fighter.dat'] = h(5) + b''.join([   # rows 0-2: the party (stats recomputed); 3, 4: enemies
        fighter('主角', 0, 'null', 0, 1, 285, 0, 0, 25, 10),
        fighter('伙伴甲', 0, 'null', 1, 1, 250, 0, 0, 18, 9),
        fighter('伙伴乙', 0, 'null', 2, 1, 225, 0, 0, 22, 8),
        fighter('野狼', 1, '0', 3, 1, 40, 5, 10, 8, 5),
        fighter('山贼', 1, '0', 4, 2, 50, 8, 15, 10, 6)])
    sk = [skill('招式%d' % i, mp=5) for i in range(47)]
    for i in (0, 1, 39, 40):
        sk[i] = skill('攻击')                       # default attacks (by fighter category)
    sk[38] = skill('反击')                           # counter / combo
    sk[2] = skill('治疗术', kind=6, target=1, values='30', extra='30,0,0,0', mp=10)
    t['skill.dat'] = h(len(sk)) + b''.join(sk)
    t['item.dat'] = h(len(ITEMS)) + b''.join(   # row i matches GameWorld.itemHints[i]
        jstr(n) + jstr(n + '。') + b(tier, tgt) + h(hp) + b(hpp) + h(mp) + b(mpp, eff) + h(price)
        for n, tier, tgt, hp, hpp, mp, mpp, eff, price in ITEMS)
    t['equip.dat'] = h(3) + b''.join(   # label, cost, kind (4 = accessory), rate, bonus, level, price, power
        jstr(n) + b(0, kind) + h(rate, bonus) + b(1) + h(price, power)     # power: soul capacity
        for n, kind, rate, bonus, price, power in (('铁剑', 0, 10, 0, 100, 10), ('布衣', 1, 5, 0, 80, 10),
                                                   ('玉佩', 4, 3, 2, 120, 5)))
    t['soul.dat'] = h(len(SOULS)) + b''.join(   # label, attribute index, power, price
        jstr(n + '之魂') + b(i, 5) + h(100) for i, n in enumerate(SOULS))
    tiers = list(TALENTS) + list(TALENTS)[:6]    # 15 talents, ids 0..14
    t['talent.dat'] = h(len(tiers)) + b''.join(  # title, detail, stat, slot, bonus/point, max, -, flags
        jstr(TALENTS[k] + ('II' if i >= len(TALENTS) else '')) + jstr(TALENTS[k] + '提升。')
        + b(k, 0, 2, 5, 0, 0) for i, k in enumerate(tiers))
    t['other.dat'] = h(2) + jstr('蕴灵') + jstr('用于强化装备的灵力') + jstr('潜力') + jstr('可分配到天赋上的点数')
    return t


def main():
    write('task.txt', '第一章 拜见村长，打听山道上的情况\n第二章 击败山道上的妖怪\n'.encode())
    write('scene/sPackage.dat', package([('0', stage0()), ('1', stage1()), ('2', stage2())], end_only=True))
    write('map.dat', package([
        ('m0', tilemap(20, 25, [(4, 4, 6, 5), (12, 7, 14, 8), (8, 16, 9, 18)], [(19, 12)])),
        ('m1', tilemap(16, 20, [(6, 6, 8, 7)], [(0, 10), (15, 10)]))]))
    write('mapPackage.dat', package([('grass', png(16, 16, (60, 160, 60))),
                                     ('wall', png(16, 16, (128, 128, 128)))]))
    # one-frame motion table e<t>_m for every effect type 0..62: count 1, slot 0, 1 frame,
    # [image frame 0 / no flip, 4 ticks, offsets 0]
    # (effect 58, op 32's, lasts 24 ticks); s3_m for the boy: slot 0 = stand, slot 13 = a hop (op 15/61)
    write('datPackage.dat', package([('e%d_m' % t, b(1, 0, 1, 0, 24 if t == 58 else 4, 0, 0, 0, 0, 0))
                                     for t in range(63)] + [('s3_m', motion((0, [0]), (13, [4, 8, 4, 0])))]))
    empty = h(0)
    write('deck.dat', package([('00', empty), ('01', empty)]))   # no map objects
    def bomb(kind, col, row, patrol):   # kind 1 = "soul avatar"; patrol -1 idle/chase, 0/1 x, 2/3 y
        return b(5) + h(kind, 16 * col, 16 * row + 8, 0, patrol)   # centred on the tile
    write('bomb.dat', package([('00', h(2) + bomb(0, 4, 19, 0) + bomb(1, 15, 20, -1)), ('01', empty)]))
    for name, data in tables().items():
        write(name, data)
    with open(os.path.join(ROOT, 'src/main/java/ResourceCache.java'), encoding='utf-8') as f:
        src = f.read()
    block = re.search(r'IMAGE_NAMES\s*=\s*\{(.*?)\}', src, re.S).group(1)
    for n in re.findall(r'"([^"]+)"', block):
        write('images/%s.png' % n, png(*image_size(n), colour(n), MASKS.get(n)))


if __name__ == '__main__':
    main()
