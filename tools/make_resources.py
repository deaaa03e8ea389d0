#!/usr/bin/env python3
# Writes the data files the game loads into src/main/resources, in their plainest working form:
#   db       14 tables: 0-4 screen machine (screens, items, chains, bindings), 5-7 load masks, 8-13 game data
#   fnt      six platform fonts (type 0), no glyph maps
#   outfits  83 sprite part groups, all showing image slot 0;  images  its 1x1 transparent pixel block
#   audio    the sound slots the code plays: title, level and jingle MIDI clips
#   en       the English strings (the name is "/" + getResourcePath(), the language code)
#   $check   the string-fit checker list: the strings drawn wrapped in a box
#   splash.png, splash2.png, splash3.png, advertisement.png   single-colour 240x304 placeholders
# Formats: see the loaders (loadFrameTables, loadFonts, loadOutfits, decodeImage, loadSoundTable,
# loadEntryTable/readNextString, runChecks) and /work/shared/map/resources.md.
# Usage: python3 tools/make_resources.py   (standard library only)
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
LANG = 'en'  # getResourcePath() returns the current language code; Multi-Language-Options is "en"

# ---- /db -----------------------------------------------------------------------------------
# Op numbers: the cases of dispatchOp (AppTHQDAHC.6.java), used in table 0 and in binding/chain defs.
# Screen numbers are the cases of drawOverlay there (10 splash, 49 boot are fixed by code).
OP = dict(none=0, initGame=1, selectCurrentLanguage=2, handleLanguageMenuKeys=3, clearSplash=4,
          startTitleSound=5, startLevelSound=7, stopLevelSound=8, toggleSound=11, updateDialogColor=14,
          nextDialogLine=15, endDialog=16, clearPopup=19, leaveLevel=20, suspendStage=21, enterStage4=22,
          changeColors=23, prepareFrame=24, startSparkles=26, releaseAdvert=28, restartPlayer=29,
          tickPlayerA=30, tickPlayerC=32, tickPlayerD=33,
          tickPlayerE=35, tickCopyScores=36, tickPlayerG=38, resetProgress=41, selectNormalDifficulty=42,
          selectHardDifficulty=43, findCurrentLevel=45, tickGame=46, advanceStage=47, checkProgress=48)
# Conditions of checkCondition; NOT + c negates, NEVER never holds.
NOT, NEVER = 128, 128
COMPLETED, GAME_DONE, GAMELINK, NEW_BEST, UNLOCKED, CAN_ADVANCE, LANG_CHOICE, LAST_LEVEL, LEVEL_OVER = \
    1, 2, 3, 5, 6, 7, 10, 12, 13
SPEAKER, NARRATOR, SPEAKER_CONT, NARRATOR_CONT, MORE_DIALOG = 14, 15, 16, 17, 18
# Codes of executeCode: 1..59 go to that screen, 60.. run a chain.
QUIT, ACTIVATE, HANDLED, BACK = -1, -2, -3, -4
# Actions that are not items: 57 screen timer, 58 other key, 60 loading done, 61/62 task done, 64 level over.
TIMER, ANYKEY, LOADED, DONE, DONE1, LEVELOVER = 57, 58, 60, 61, 62, 64

# Table 0, one row per screen 0..59: (screen, tick op, exit op, enter op, once op, redraw every tick,
# sound slot played after the first draw (255 none), timeout ms (then action 57), widget (1 text entry,
# 2 list), entry index, label (0 = getMenuText, n = string 59+n)).  Unlisted screens: all 0, sound 255.
MENU = ('prepareFrame', 'none', 'changeColors', 'startSparkles')
SCREENS = [
    (1, 'handleLanguageMenuKeys', 'none', 'none', 'none', 0, 255, 0, 0, 0, 0),  # language
    (2,) + MENU + (0, 255, 0, 0, 0, 0),    # options
    (3, 'tickPlayerC', 'startTitleSound', 'none', 'none', 1, 255, 0, 0, 0, 0),  # boot loading
    (5,) + MENU + (0, 255, 0, 0, 0, 0),    # new best score (score: the level's total)
    (8,) + MENU + (0, 255, 0, 0, 0, 0),    # level complete
    (9,) + MENU + (0, 255, 0, 0, 0, 0),    # game over
    (10, 'none', 'clearSplash', 'none', 'none', 1, 255, 0, 0, 0, 0),  # splash
    (11,) + MENU + (0, 255, 0, 0, 0, 0),   # main menu
    (12, 'tickPlayerD', 'none', 'none', 'none', 1, 255, 0, 0, 0, 0),  # reload after a language change
    (14, 'tickPlayerA', 'startLevelSound', 'none', 'none', 1, 255, 0, 0, 0, 0),  # level loading
    (15,) + MENU + (0, 255, 0, 1, 0, 0),   # about (entry: version)
    (16, 'tickCopyScores', 'none', 'none', 'none', 1, 255, 0, 0, 0, 0),  # saving after a level
    (19, 'tickPlayerG', 'none', 'none', 'none', 1, 255, 0, 0, 0, 0),  # reset progress + save
    (34, 'tickPlayerE', 'none', 'none', 'none', 1, 255, 0, 0, 0, 0),  # saving the options
    (20,) + MENU + (0, 255, 0, 0, 0, 0),   # confirm quit to menu
    (21,) + MENU + (0, 255, 0, 0, 0, 0),   # pause menu
    (23,) + MENU + (0, 255, 0, 0, 0, 0),   # difficulty
    (24,) + MENU + (1, 255, 0, 2, 0, 0),   # level select (list)
    (25, 'tickGame', 'suspendStage', 'enterStage4', 'none', 1, 255, 0, 0, 0, 0),  # game
    (26,) + MENU + (0, 255, 0, 0, 0, 0),   # confirm exit
    (27,) + MENU + (0, 255, 0, 0, 0, 0),   # confirm restart level
    (28, 'none', 'none', 'none', 'none', 0, 255, 0, 1, 0, 0),  # in-game popup (entry)
    (29, 'none', 'none', 'none', 'none', 0, 1, 0, 1, 0, 0),  # level stats (entry), jingle 1
    (32, 'none', 'none', 'none', 'none', 0, 255, 0, 1, 1, 0),  # game completed (entry)
    (36,) + MENU + (0, 255, 0, 0, 0, 0),   # confirm reset
    (42, 'restartPlayer', 'none', 'none', 'none', 1, 255, 0, 0, 0, 0),  # loading the advert
    (44, 'none', 'releaseAdvert', 'none', 'none', 0, 255, 0, 0, 0, 0),  # advert (More games)
    (37,) + MENU + (0, 255, 0, 2, 0, 0),   # help topics (list, currentLine as pages 45/47)
    (38, 'none', 'none', 'none', 'none', 0, 3, 3000, 0, 0, 0),  # game-over banner, jingle 3
    (47,) + MENU + (0, 255, 0, 1, 0, 0),   # help page (entry)
    (49, 'none', 'none', 'initGame', 'none', 0, 255, 1, 0, 0, 0),  # boot: init, 1 ms, then action 57
    (51, 'updateDialogColor', 'none', 'none', 'none', 0, 255, 500, 0, 0, 0),  # narrator portrait in
    (52, 'updateDialogColor', 'none', 'none', 'none', 0, 255, 0, 1, 4, 0),    # narrator line
    (53, 'updateDialogColor', 'none', 'none', 'none', 0, 255, 500, 0, 0, 0),  # speaker portrait in
    (54, 'updateDialogColor', 'none', 'none', 'none', 0, 255, 0, 1, 3, 0),    # speaker line
]

# Table 1, slot type per item 0..63: 0 left soft key, 1 right soft key, 2 list entry, 3 back (right
# fallback), 4 key -16, 5 left fallback + FIRE.  Label of item i = string 12+i.
ITEM_TYPES = dict.fromkeys(range(64), 2)
ITEM_TYPES.update(dict.fromkeys([0, 6, 9, 13, 14, 55], 5))
ITEM_TYPES.update(dict.fromkeys([7, 17, 31, 56], 1))
ITEM_TYPES[10] = 3

# Tables 2 and 3: chains, code 60.. in order; each a list of (condition, op, code), the first entry
# whose condition holds runs.  Chain codes are read unsigned: no negative codes here.
CHAINS = [
    (60, [(CAN_ADVANCE, 'checkProgress', 29), (0, 'none', 38)]),  # level over: stats, else game over
    (61, [(0, 'advanceStage', 70)]),                   # next level
    (62, [(0, 'stopLevelSound', 64)]),                 # quit to menu 1/3
    (63, [(0, 'leaveLevel', 14)]),                     # (re)load the level
    (64, [(0, 'leaveLevel', 66)]),                     # quit to menu 2/3
    (65, [(0, 'none', 28)]),                           # popup (checkPendingScreens)
    (66, [(0, 'startTitleSound', 11)]),                # quit to menu 3/3
    (67, [(GAME_DONE, 'none', 32), (0, 'none', 69)]),  # after the stats: the game completed
    (68, [(SPEAKER_CONT, 'none', 54), (NARRATOR_CONT, 'none', 52), (SPEAKER, 'none', 53),
          (NARRATOR, 'none', 51), (0, 'none', 25)]),   # dialog (checkPendingScreens)
    (69, [(NEW_BEST, 'none', 5), (0, 'none', 16)]),    # a new best score, then saving
    (70, [(UNLOCKED, 'none', 63), (0, 'none', 62)]),   # the next level if it is open, else the menu
]

# Table 4: bindings (screen, action, condition, op, code); action = item id, or one listed above.
BINDINGS = [
    (49, TIMER, 0, 'none', 10),            # boot -> splash
    (49, 1, 0, 'clearSplash', 1),          # first start: action 1 (showLanguageMenu) -> language
    (10, LOADED, 0, 'none', 3),            # runLoader done -> loading
    (3, DONE, 0, 'none', 11), (3, DONE1, 0, 'none', 11),  # loaded -> main menu
    # Each entry leads to the screen whose title is its own label (string 12 + item): 23 Help -> 37
    # (title 35), 28 Options -> 2 (40), 31 Exit -> 26 (43), 27 Reset progress -> 36 (39).
    # main menu: 9 Select, 31 Exit | 12 Play, 20 High scores, 23 Help, 28 Options, 34 More games, 38 About
    (11, 9, 0, 'none', ACTIVATE), (11, 31, 0, 'none', 26), (11, 12, 0, 'findCurrentLevel', 24),
    (11, 20, 0, 'none', 24), (11, 23, 0, 'none', 37), (11, 28, 0, 'none', 2),
    (11, 34, GAMELINK, 'none', 42), (11, 38, 0, 'none', 15),
    (42, DONE, 0, 'none', 44), (42, DONE1, 0, 'none', 44), (44, ANYKEY, 0, 'none', 11),  # advert
    (26, 6, 0, 'none', QUIT), (26, 7, 0, 'none', BACK),                      # confirm exit
    # options: 26 Sound, 27 Reset progress, 32 Difficulty, 33 Language
    (2, 9, 0, 'none', ACTIVATE), (2, 10, 0, 'none', 34), (2, 26, 0, 'toggleSound', HANDLED),
    (2, 27, 0, 'none', 36), (2, 32, 0, 'none', 23), (2, 33, LANG_CHOICE, 'none', 1),
    # language: Exit goes through 12 too, since after a first start BACK would lead to boot screen 49
    (1, 55, 0, 'selectCurrentLanguage', 12), (1, 56, 0, 'none', 12),
    (12, DONE, 0, 'none', 2), (12, DONE1, 0, 'none', 3),  # 62 at first start: on to the boot loading
    (23, 9, 0, 'none', ACTIVATE), (23, 10, 0, 'none', BACK),                 # difficulty
    (23, 42, 0, 'selectNormalDifficulty', BACK), (23, 43, COMPLETED, 'selectHardDifficulty', BACK),
    (36, 6, 0, 'resetProgress', 19), (36, 7, 0, 'none', BACK),               # confirm reset
    (19, DONE, 0, 'none', 2), (19, DONE1, 0, 'none', 2),
    (34, DONE, 0, 'none', 11), (34, DONE1, 0, 'none', 11),                   # options saved
    (37, 9, 0, 'none', 47), (37, 10, 0, 'none', BACK), (47, 10, 0, 'none', BACK),  # help
    (15, 10, 0, 'none', BACK), (5, 10, 0, 'none', 16),                       # about, new best
    (24, 9, UNLOCKED, 'none', 14), (24, 10, 0, 'none', BACK),                # level select
    (14, DONE, 0, 'none', 25), (14, DONE1, 0, 'none', 25),                   # level loaded -> game
    (25, 17, 0, 'none', 21), (25, LEVELOVER, 0, 'none', 60), (25, ANYKEY, LEVEL_OVER, 'none', 60),
    (25, 65, 0, 'none', 65), (25, 68, 0, 'none', 68),  # a popup / dialog (checkPendingScreens)
    # pause (initScreens' items for screen 21, listed by id): 23 Help, 24 Resume, 25 Restart, 26 Sound,
    # 29 Main menu
    (21, 9, 0, 'none', ACTIVATE), (21, 10, 0, 'none', BACK), (21, 24, 0, 'none', BACK),
    (21, 25, 0, 'none', 27), (21, 26, 0, 'toggleSound', HANDLED), (21, 23, 0, 'none', 37),
    (21, 29, 0, 'none', 20),
    (27, 6, 0, 'none', 63), (27, 7, 0, 'none', BACK),                        # confirm restart
    (20, 6, 0, 'none', 62), (20, 7, 0, 'none', BACK),                        # confirm quit
    # stats -> completion (32), new best (5), saving (16) -> level complete (8)
    (29, 0, 0, 'none', 67), (32, 0, 0, 'none', 69),
    (16, DONE, 0, 'none', 8), (16, DONE1, 0, 'none', 8),
    (8, 9, 0, 'none', ACTIVATE), (8, 39, NOT + LAST_LEVEL, 'none', 61), (8, 41, 0, 'none', 62),
    (38, TIMER, 0, 'none', 9), (38, ANYKEY, 0, 'none', 9),                   # game-over banner
    (9, 9, 0, 'none', ACTIVATE), (9, 40, 0, 'none', 63), (9, 41, 0, 'none', 62),  # game over
    (28, 0, 0, 'clearPopup', 25),                                            # popup
    (51, TIMER, 0, 'none', 52), (53, TIMER, 0, 'none', 54),                  # dialog
    (52, 13, MORE_DIALOG, 'nextDialogLine', 68), (52, 0, NOT + MORE_DIALOG, 'endDialog', 25),
    (52, 14, NEVER, 'none', 0),
    (54, 13, MORE_DIALOG, 'nextDialogLine', 68), (54, 0, NOT + MORE_DIALOG, 'endDialog', 25),
    (54, 14, NEVER, 'none', 0),
]


# Table 8, per level: escapes allowed on normal, hard (computeScore; "Goal: {0}"; isRoundOver).
GOALS = [[3, 1]] * 18
# Table 9, per unit kind 0..10 (0 player, 10 boss): size (spawnMobile: toWorld(size) x tileSize, so
# 1 is a 17-px box; also the death-effect size), hit points (row 10: the boss's shared hit count).
UNIT_KINDS = [[1, 12]] + [[1, 1]] * 2 + [[1, 2]] * 4 + [[2, 3], [1, 2], [1, 2], [2, 5]]
# Table 10, combo count 0..10: score multiplier x10 (getCost).
COMBO = [[10], [10], [12], [14], [16], [18], [20], [22], [24], [26], [30]]
# Table 11, per shot kind 62..68 (row = kind - 62): flags (1 breaks statics, 2 hurts units, 4 used up on
# statics, 8 used up on units), cooldown in ticks (setSelection), size (as table 9), kill score (getCost).
# 0 chain lightning, 1 plasma, 2 grenade, 3 air strike (score only), 4 stun, 5 enemy bullet, 6 probe.
WEAPONS = [[6, 8, 1, 100], [14, 5, 1, 100], [12, 20, 1, 150], [0, 0, 0, 200], [12, 10, 1, 100],
           [14, 0, 1, 50], [0, 0, 1, 0]]


def packdef(cond, op, code):
    return cond | OP[op] << 8 | (code & 0xFFFF) << 16


def screen_rows():
    rows = [[0, 255 << 8, 0] for _ in range(60)]
    for s, tick, ext, enter, once, redraw, sound, ms, widget, entry, label in SCREENS:
        rows[s] = [OP[tick] | OP[ext] << 8 | OP[enter] << 16 | OP[once] << 24,
                   redraw | sound << 8 | ms << 16, widget | entry << 8 | label << 16]
    return rows


def chain_tables():
    starts, entries = [], []
    for code, chain in CHAINS:
        assert code == 60 + len(starts)
        starts.append([len(entries)])
        entries += [[packdef(*e)] for e in chain]
    return starts, entries


def db():
    starts, entries = chain_tables()
    tables = [
        screen_rows(),                                                 # 0 screens
        [[ITEM_TYPES[i]] for i in range(64)],                          # 1 items
        starts, entries,                                               # 2, 3 chains
        [[s | (a & 0xFFFF) << 16, packdef(c, op, code)] for s, a, c, op, code in BINDINGS],  # 4
        [[-1]] * 239, [[-1]] * 83, [[-1]] * 10,                        # 5, 6, 7 load masks: all bits
        GOALS, UNIT_KINDS, COMBO, WEAPONS,                             # 8-11 game data, see below
        [[0], [1], [0], [2]],                                          # 12 intro lines 201..204: speaker
        [[n % 3] for n in range(83)],                                  # 13 line 118+n: speaker (0 narrator)
    ]
    out = bytearray(3) + struct.pack('>b', len(tables))
    for rows in tables:
        width = len(rows[0])
        out += struct.pack('>b', width) + bytes([4] * width) + struct.pack('>H', len(rows))
        for row in rows:
            assert len(row) == width
            out += b''.join(struct.pack('>I', v & 0xFFFFFFFF) for v in row)
    return out


# ---- /fnt: no glyph maps; six records: 2 ignored bytes, s16 length, type-0 record --------------
# record: [0] 0 platform font, [1] Font.getFont bits: 0x40 PROPORTIONAL|PLAIN|MEDIUM, 0x41 the same BOLD
# (font 1 = the selected list row), [3] line step, [4] height (MicroEmulator's medium font is 12 pt).
def fnt():
    out = bytearray(3) + struct.pack('>bb', 0, 6)
    for font in range(6):
        record = bytes([0, 0x41 if font == 1 else 0x40, 0, 16, 16, 0, 0, 0, 0, 0, 0, 0])
        out += bytes(2) + struct.pack('>h', len(record)) + record
    return out


# ---- /outfits + /images: 83 groups, each one image slot (slot 0), no frames --------------------
def outfits():
    out = bytearray(3) + struct.pack('>H', 1) + struct.pack('>BH', 0, 0)  # slot 0: no transform, block 0
    out += struct.pack('>H', 83)
    for _ in range(83):
        # header: palette 0, anchor 20 (TOP|LEFT), frame time 1, dx, dy, box w, box h, layer 0
        out += struct.pack('>HBBbbBBB', 0, 20, 1, 0, 0, 0, 0, 0)
        out += struct.pack('>B', 0) + struct.pack('>HH', 1, 0)  # 0 frames; 1 slot: image slot 0
    out += struct.pack('>H', 1) + struct.pack('>H', 1) + bytes(3)  # 1 palette of 1 colour
    return out


def images():
    return bytearray(5) + struct.pack('>HH', 1, 1) + bytes([0])  # 1x1, palette index 0 = transparent


# ---- /audio: the slots the code plays, three tiny MIDI clips ------------------------------------
def midi(notes):
    events = b''
    for note in notes:
        events += bytes([0, 0x90, note, 0x60, 0x30, 0x80, note, 0])
    events += bytes([0, 0xFF, 0x2F, 0])
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) +
            b'MTrk' + struct.pack('>I', len(events)) + events)


# slot: (loop, parent slot or clip notes). Played: 0 startTitleSound; 2 startAltSound and levels
# 9/13/14, 4/6/8 the other levels (startLevelSound); 1/3 the table 0 sounds of screens 29/38.
# Loop: setLoopCount(-1), remembered over a pause and restarted when sound comes back on. Flags
# bit 0 on every slot: the sound option (setSoundEnabled) governs only bit-0 slots; the others
# follow musicEnabled, which nothing switches. Parents own data and come first. 5/7/9 absent.
SOUNDS = {0: (1, (60, 64, 67, 72)), 1: (0, (72, 76, 79)), 2: (1, (57, 60, 64, 60)), 3: (0, 1),
          4: (1, 2), 6: (1, 2), 8: (1, 2)}


def audio():
    out = bytearray(3) + bytes([10])
    for slot in range(10):
        if slot not in SOUNDS:
            out += b'\0'  # absent
            continue
        loop, data = SOUNDS[slot]
        out += struct.pack('>BBBb', 1, loop, 1, data if isinstance(data, int) else -1)  # present, loop, flags, parent
        if not isinstance(data, int):
            clip = midi(data)
            out += struct.pack('>H', len(clip)) + clip
    return out


# ---- strings: 3 ignored bytes, u16 count, then (u16 id, u16 2+utflen, writeUTF) by ascending id --
STRINGS = {
    # 0: the caption of screen 32 (showLoading), the game completed; its entry text (getTitle) is 230
    0: 'Game complete!', 1: 'Loading...', 2: 'Restarting {0}...', 3: 'Loading {0}...', 4: 'Info',
    5: 'Please wait...', 6: 'Please wait...', 9: 'Notice', 10: 'Game over',
    # item labels: string 12 + item
    # 35, 39, 40 and 43 are also the titles of the screens these items lead to (see BINDINGS)
    12: 'Continue', 18: 'Yes', 19: 'No', 21: 'Select', 22: 'Back', 24: 'Play', 25: 'Next', 26: 'More',
    29: 'Menu', 32: 'High scores', 35: 'Help', 36: 'Resume', 37: 'Restart', 38: 'Sound: {0}',
    39: 'Reset progress', 40: 'Options', 41: 'Main menu', 43: 'Exit', 44: 'Difficulty',
    45: 'Language', 46: 'More games', 50: 'About', 51: 'Next level', 52: 'Retry',
    53: 'Main menu', 54: 'Normal', 55: 'Hard',
    # help pages 56+i and topics 66+i (list 37 -> page 47); title pages 60, 61; version 65
    56: 'LEFT and RIGHT turn. Hold FIRE to shoot.', 57: 'Stop the enemies before they escape.',
    58: 'Pick up items for lives and shields.', 59: 'Clear a level to open the next one.',
    60: 'Welcome', 61: 'Get ready', 65: 'Version {0}',
    66: 'Controls', 67: 'Goal', 68: 'Items', 69: 'Levels',
    88: 'Goal: {0}', 89: 'Goal: {0}', 90: 'Goal: {0}', 91: 'Goal: {0}', 92: 'Goal: {0}',
    116: 'Combo {0}', 117: 'Escaped: {0}', 208: 'Notice', 209: 'Best: {0} {1}', 210: '*',
    # results (buildStatsText): {20}/{22}/{24}/{28} labels 218.../221/224 (228 on level 9)/217, {0}
    # escapes and {1} the base score, {3} accuracy % and {4} its bonus, {10} lives and {11} their bonus,
    # {26} the score, {27} the clean-clear mark 210
    211: '{20} {0}: {1}|{22} {3}%: {4}|{24} {10}: {11}|{28}: {26} {27}', 217: 'Total', 218: 'Escapes',
    221: 'Accuracy', 224: 'Lives', 226: 'Rescue', 228: 'Boss', 213: 'Best score: {0}', 214: 'Level complete',
    215: 'Game over', 230: 'You have completed the game!', 231: 'High score', 232: 'Difficulty',
    233: 'Tip', 234: 'Well done!', 235: 'Try again', 236: 'Level {0}', 237: 'On', 238: 'Off',
}
# level names 70 + level: the title of the level select (drawLevelSelect)
STRINGS.update((70 + n, 'Sector %d' % (n + 1)) for n in range(18))


def writeutf(s):  # java.io.DataOutputStream.writeUTF: u16 length + modified UTF-8
    data = bytearray()
    units = s.encode('utf-16-be')
    for i in range(0, len(units), 2):
        c = units[i] << 8 | units[i + 1]
        if 0 < c < 0x80:
            data.append(c)
        elif c < 0x800:
            data += bytes([0xC0 | c >> 6, 0x80 | c & 0x3F])
        else:
            data += bytes([0xE0 | c >> 12, 0x80 | c >> 6 & 0x3F, 0x80 | c & 0x3F])
    return struct.pack('>H', len(data)) + data


def strings():
    out = bytearray(3) + struct.pack('>H', 239)
    for i in range(239):  # every id, so getString never returns null; unused ids are empty
        utf = writeutf(STRINGS.get(i, ''))
        out += struct.pack('>HH', i, len(utf)) + utf
    return out


# ---- /levels: no header; per level (getLevelIndex 0..17) u16 size + chunk; ended by u16 0 -------
# chunk (loadLevel): s8 cols, s8 rows, cols*rows tiles; s8 n, n x (id, x, y) read by readEntries;
# s32 script length (readInt) + the ScriptPlayer script (<= 800 bytes).
# Entry position byte b -> (b*4)*24/17 - 12 px -> toWorld. Ids 42-79 (spawnSprite) place statics with
# that point as their right/bottom edge; other ids mark the tile the point rounds to (setObject):
# 2 the player's slot (startLevel, opcode 14), 16+k the tiles the script names as k.
# 10 x 10 at least: the notice effect sits at world (228, 228) px (NOTICE_POSITION) and placeEntity
# drops what lies outside the map.
COLS = ROWS = 10
MARKS = {2: (6, 3), 16: (9, 1), 17: (7, 3), 18: (9, 7), 19: (6, 4)}


def posbyte(px):  # smallest b whose position reaches px
    b = 0
    while b * 4 * 24 // 17 - 12 < px:
        b += 1
    return b


def spawn(kind, count, at, to, home, state):  # opcode 6; tiles as 16+k; state 7 -> group state 8
    return [6, kind, count, at - 16, to - 16, home - 16, state, 0]


# Scripted events (issue 7): per level, extra entries (id, col, row: markers 3-4 slots, 20 a tile,
# 81 the bombing's crater field, 69 the protected object) and an extra script that level(n) runs
# once the enemies are out, before it waits for them to fall. Strings 93+b popups, 118+n dialog
# lines (speaker: table 13), 205-207 pickup names.
def fork(sub):  # opcode 2: sub runs on a new track (link 1, for opcode 3); this one skips over it
    return [2, 5, 1, 1, 2 + len(sub)] + sub


EXTRA = {
    2: ((), [11, 0, 2, 21, 3]),  # dialog: the narrator, speakers 1 and 2; a 3 s pause
    # walk to slot 3, face 180 degrees; freeze for a focus on the player (rings; the enemies are
    # stunned when it ends) until no effect is left; a move to slot 4 shown and called off
    3: (((3, 4, 3), (4, 6, 5)), [29, 1, 7, 0, 3, 31, 8, 28, 32, 8, 27, 29, 2, 21, 0, 30]),
    5: ((), [42, 1, 35, 1, 3]),  # a disc closes on tile 17, an air strike there in 3 s
    # popup; 2 s later the bombing of tile 18 (flash, blast, craters around marker 81, smoke)
    6: (((81, 8, 8),), [17, 1, 7, 0, 2, 34, 2]),
    # popup; an extra life by the player, then a shield and a panic pickup on tile 20, 10-12 s apart
    7: (((20, 2, 2),), [17, 0] + fork([40, 3, 2, 20, 10, 12, 40, 4, 3, 20, 10, 12, 40, 4, 4, 5])),
    8: ((), [7, 0, 6, 38, 1, 7, 0, 8, 39, 0]),  # the escort heads for tile 17; then it may fall
    # the boss teleports between tiles 16 and 18 every 8 s; its death jumps this track to the end
    9: ((), fork([7, 0, 8, 41, 0, 2, 1, -6]) + [7, 0, 1, 1, -3]),
    # kill quota: five kind-2 units stand on tile 20, a disc and a kind-2 air strike there, the
    # quota checked 5 s later
    10: (((20, 2, 2),), [39, 2] + spawn(2, 5, 20, -1, 20, 0) + [42, 4, 36, 4, 4, 2, 7, 0, 5, 43]),
    11: (((69, 8, 5),), [11, 3, 1]),  # the protected object (in view of the player); dialog
    12: (((3, 3, 3),), [17, 2, 37, 1, 29, 1]),  # popup; the exit is slot 3, the player walks there
    # waves from tile 16 2-5 s apart, three at most; half the time a pair from 18; waves end at 9 s
    14: ((), fork([20, 2, 5] + spawn(3, 2, 16, 17, 16, 7) + [4, -11, 2, 2, 5]) + [13, 11, 50] +
         spawn(4, 2, 18, 17, 18, 7) + [7, 0, 9, 3, 1]),
}
STRINGS.update({
    93: 'Supplies are dropping in. Shoot them to collect.', 94: 'Bombers on the way. Take cover!',
    95: 'The exit is open: get to the marked point.',
    118: 'Command: more of them are coming in.', 119: 'We see them. Holding the line.',
    120: 'Stay sharp, the waves come fast.', 121: 'Command: the beacon must not fall.',
    122: 'Understood. Guarding it.',
    205: 'Extra life', 206: 'Shield', 207: 'Panic',
})


def level(n):
    tiles = [1] * (COLS * ROWS)
    entries = [(mark, posbyte(24 * c), posbyte(24 * r)) for mark, (c, r) in sorted(MARKS.items())]
    entries.append((51 + n % 4, posbyte(24 * 3 + 16), posbyte(24 * 6 + 16)))  # a crate (statics 24-27)
    marks, extra = EXTRA.get(n, ((), ()))  # scripted events
    entries += [(mark, posbyte(24 * c), posbyte(24 * r)) for mark, c, r in marks]
    weapon = n % 3  # lightning, plasma, grenade (4 only stuns: a level needs a weapon that kills)
    kind = 1 + n % 6
    if n in (4, 15):  # the reward building (level 4) / the buildings whose fall starts the special
        entries.append((45, posbyte(24 * 1 + 83), posbyte(24 * 0 + 31)))
    if n == 4:
        tiles[MARKS[17][1] * COLS + MARKS[17][0]] = 31  # units whose target is tile 31 are collected
    if n == 15:
        kind = 8
    # yield first: startLevel (after the first pass) turns the controls off; then the weapon (type,
    # level; a shot fired without one stops the cooldown at -1), the player beams in with the goal
    # text onto tile 2 (its home: the wait ends at once), and only then the controls go on (updateGame
    # fires for a player that has not yet landed)
    script = [23, 0, 33, weapon, 3, 14, 0, 27]
    left = 0  # enemies that may remain when the level is won
    if n in (8, 13):  # rescue: objective step 1 keeps the last unit of a state-9 group alive
        script += [39, 1] + spawn(1, 1, 18, 19, 18, 9)
        left = 1
    if n == 9:  # boss: its death jumps track 0 to the last 18 bytes
        script += spawn(10, 1, 16, 17, 16, 10)
    else:
        # attackers make for tile 17, then for the player; 4 s later runners make for tile 16 and
        # escape there, two more than the escapes allowed on normal
        script += spawn(kind, 2 + n // 6, 16, 17, 16, 7) + [7, 0, 4]
        script += spawn(1 + (n + 1) % 6, GOALS[n][0] + 2, 18, 16, 16, 6)
    script += extra
    script += [9, 0, left]  # wait until the enemies are down
    ending = [7, 0, 1] + [0] * 11 + [16, -1, 0, 5]  # wait 1 s, level complete, end track
    script += ending
    assert len(ending) == 18 and len(script) <= 800
    body = bytes([COLS, ROWS] + tiles + [len(entries)] + [v for e in entries for v in e])
    return body + struct.pack('>i', len(script)) + bytes(v & 0xFF for v in script)


def levels():
    out = bytearray()
    for n in range(18):
        chunk = level(n)
        out += struct.pack('>H', len(chunk)) + chunk
    return out + struct.pack('>H', 0)


# ---- /$check (runChecks, typed code *787#): s16 id (-1 ends), u16 max width, u16 max height, -----
# u8 main font, u8 alt font, s8 mode (1 = wrapped lines). Strings drawText wraps into a box: the help
# pages (drawPromptText, fonts 1/1) and the notices (drawNotice, fonts 0/0). The limit is the 240x304
# frame that holds every box.
def check():
    out = b''
    for ids, font in (((56, 57, 58, 59), 1), ((9, 10, 208), 0)):
        for i in ids:
            out += struct.pack('>hHHBBb', i, 240, 304, font, font, 1)
    return out + struct.pack('>h', -1)


# ---- PNG placeholders ---------------------------------------------------------------------------
def png(width, height, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = (b'\0' + bytes(rgb) * width) * height
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0)) +
            chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


FILES = {
    'db': db(), 'fnt': fnt(), 'outfits': outfits(), 'images': images(), 'audio': audio(),
    LANG: strings(), '$check': check(), 'levels': levels(),
    # drawn centred on the white 240x304 splash / advert area
    'splash.png': png(240, 304, (32, 64, 128)), 'splash2.png': png(240, 304, (32, 96, 64)),
    'splash3.png': png(240, 304, (128, 64, 32)), 'advertisement.png': png(240, 304, (96, 96, 96)),
}
# The other codes the language menu may offer (Multi-Language-Options) read the same English text.
FILES.update(dict.fromkeys(('de', 'es', 'fr', 'it'), FILES[LANG]))

if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    for name, data in FILES.items():
        assert name not in ('db', 'fnt') or len(data) < 47864  # read by one in.read into dataBuffer
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-18s %6d bytes' % (name, len(data)))
