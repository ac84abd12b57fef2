#!/usr/bin/env python3
"""Writes the resources the program reads, as blank placeholders, into the folder named first.

Art is plain single-colour shapes, text is short plain labels, music is silent MIDI.
Each game has its own function below; main() calls them all.
"""
import math, os, struct, sys, zlib


def png(w, h, rgb=(0, 0, 0)):
    """A w x h PNG of one colour."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    row = b"\0" + bytes(rgb) * w
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h)) + chunk(b"IEND", b""))


def midi():
    """A silent one-track MIDI file: a single end-of-track event."""
    track = b"\x00\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


def write(out, name, data):
    path = os.path.join(out, name.lstrip("/"))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def u16(v):
    return struct.pack("<H", v & 0xFFFF)


def box(w, h, colour=1, border=0):
    """Palette indices of a w x h module: a filled box of one colour, inset by a transparent border."""
    return bytes(colour if border <= x < w - border and border <= y < h - border else 0
                 for y in range(h) for x in range(w))


def sprite(modules, frames, anims=(), palettes=((0, 0xFFFFFFFF),)):
    """A sprite record in the format SellaNia.SpriteSheet.load reads (the games' readers share it).

    modules:  (w, h, palette indices) images, w and h at most 255 and w * h at most 16384;
    frames:   each a list of parts (module, x, y, flags), x and y relative to the anchor;
    anims:    each a list of frame steps (frame, time, x, y, flags);
    palettes: each a list of ARGB colours, index 0 of a box being its transparent border.
    Pixels are stored run-length coded (format 22258), palettes as ARGB8888 (0x8888).
    """
    flags = 0x400  # part positions as 16-bit values
    rec = b"\xdf\x03" + struct.pack("<I", flags) + u16(len(modules)) + b"\0"
    for w, h, _ in modules:
        rec += bytes((w, h))
    parts = [p for f in frames for p in f]
    rec += u16(len(parts))
    for m, x, y, f in parts:
        rec += bytes((m,)) + u16(x) + u16(y) + bytes((f,))
    rec += u16(len(frames))
    first = 0
    for f in frames:
        rec += bytes((len(f), 0)) + u16(first)
        first += len(f)
    rec += b"\0" * (4 * len(frames))
    steps = [a for anim in anims for a in anim]
    rec += u16(len(steps)) + b"".join(bytes(v & 0xFF for v in a) for a in steps)
    rec += u16(len(anims))
    first = 0
    for anim in anims:
        rec += bytes((len(anim),)) + u16(first)
        first += len(anim)
    colours = max(len(p) for p in palettes)
    rec += u16(0x8888) + bytes((len(palettes), colours & 0xFF))
    for p in palettes:
        rec += b"".join(struct.pack("<I", c) for c in list(p) + [0] * (colours - len(p)))
    rec += u16(22258)
    for w, h, pixels in modules:
        data = b""
        i = 0
        while i < len(pixels):
            n = 1
            while i + n < len(pixels) and n < 127 and pixels[i + n] == pixels[i]:
                n += 1
            data += bytes((n, pixels[i]))
            i += n
        rec += u16(len(data)) + data
    return rec


def pack(records):
    """A pack: u16 LE record count, u32 LE offsets, then the records; the last offset ends the last record."""
    offsets, at = [], 0
    for r in records:
        offsets.append(at)
        at += len(r)
    offsets.append(at)
    return u16(len(offsets)) + b"".join(struct.pack("<I", o) for o in offsets) + b"".join(records)


def strings(table):
    """Zero-terminated UTF-8 strings for indices 0..max; the indices not given stay empty."""
    return b"".join(table.get(i, "").encode("utf-8") + b"\0" for i in range(max(table) + 1))


# Launcher text: the indices GameState reads, each a short label naming its use.
LAUNCHER_TEXT = {
    0: "Sound?", 1: "Yes", 2: "No", 3: "Back", 6: "Quit", 8: "Loading", 15: "Play this game",
    21: "More games", 24: "Press a key", 28: "Continue", 29: "Games", 30: "About", 31: "Exit",
    32: "Sound", 33: "Language", 34: "Yes, exit", 35: "No", 36: "Exit?", 37: " version ",
    38: " ", 40: "Play", 41: "Buy", 42: "Buy the full #", 43: "Buy the full game", 44: "Game over",
    45: "Starting", 46: "Menu", 47: "Language", 48: "Language", 55: "SP", 56: "BR",
    71: "Back", 72: "Back", 85: "FEGT", 86: "SPAW", 87: "MBRC", 88: "BUB2",
}

# Trial text of the games (TimerOverlay, Hud): the used lines, each a short label naming its use.
CHEP_TEXT = {
    0: "Time", 1: "Trial over", 2: "Buy the", 3: "full game", 4: "now?", 5: "Buy", 6: "Quit",
    7: "Buy", 8: "Quit", 9: "Buy", 10: "Quit", 16: "Buy", 17: "Quit",
}


def launcher(out):
    white, yellow, grey = 0xFFFFFFFF, 0xFFFFFF00, 0xFF808080
    # /d1: title sprite, font character map, font sprite (two palettes), background sprite.
    title = sprite([(100, 40, box(100, 40))], [[(0, -50, -20, 0)]], palettes=[(0, white)])
    charmap = bytes([1] * 256)
    font = sprite([(5, 9, box(5, 9, 0)), (5, 9, box(5, 9, 1, 1))], [[(0, 0, 0, 0), (1, 0, 0, 0)]],
                  palettes=[(0, white), (0, yellow)])
    tiles = [(0, x, y, 0) for x in (0, 120) for y in (-212, -92, 28, 148)]
    background = sprite([(120, 120, box(120, 120))], [tiles],
                        palettes=[(0, 0xFF203060), (0, 0xFF206030), (0, 0xFF603020)])
    write(out, "/d1", pack([title, charmap, font, background]))
    # /d2: menu sprite (0-3 soft keys, 4-7 arrows, 8-9 buttons) and the spinner (animation 0).
    menu = sprite([(80, 20, box(80, 20, 1)), (80, 20, box(80, 20, 2)), (20, 20, box(20, 20, 1)),
                   (20, 20, box(20, 20, 2)), (160, 30, box(160, 30, 1)), (160, 30, box(160, 30, 2))],
                  [[(0, 0, -20, 0)], [(1, 0, -20, 0)], [(0, -80, -20, 0)], [(1, -80, -20, 0)],
                   [(2, -10, -20, 0)], [(3, -10, -20, 0)], [(2, -10, 0, 0)], [(3, -10, 0, 0)],
                   [(4, -80, -15, 0)], [(5, -80, -15, 0)]],
                  palettes=[(0, grey, yellow)])
    spots = [(0, -20), (14, -14), (20, 0), (14, 14), (0, 20), (-14, 14), (-20, 0), (-14, -14), (0, -20)]
    spinner = sprite([(8, 8, box(8, 8))], [[(0, x - 4, y - 4, 0)] for x, y in spots],
                     anims=[[(i, 1, 0, 0, 0) for i in range(len(spots))]], palettes=[(0, white)])
    write(out, "/d2", pack([menu, spinner]))
    # /d4: the SP and BR string tables, each without an offset table (zero-terminated strings).
    text = strings(LAUNCHER_TEXT)
    write(out, "/d4", pack([text, b"", text, b""]))
    colours = [(40, 60, 120), (40, 120, 60), (120, 60, 40), (100, 40, 120)]
    for i, rgb in enumerate(colours, 1):
        write(out, "/sbg%d" % i, png(240, 432, rgb))
        write(out, "/games%d" % i, png(120, 120, tuple(c * 2 for c in rgb)))
        write(out, "/lg%d" % i, png(100, 100, tuple(c * 2 for c in rgb)))
        for slot in range(6):
            write(out, "/gsi%d%d" % (i, slot), png(110, 180, tuple(c + 20 * slot for c in rgb)))
        write(out, "/mts%d" % i, midi())
    write(out, "/lmg", png(100, 100, (200, 200, 200)))
    write(out, "/mtmg", midi())
    write(out, "/leftbar", png(110, 432, (20, 20, 20)))
    write(out, "/shadow", png(120, 300, (10, 10, 10)))
    write(out, "/bkch1", png(240, 100, (60, 60, 60)))
    write(out, "/shine", png(40, 40, (255, 255, 255)))
    write(out, "/shine_gl", png(100, 100, (255, 255, 200)))
    write(out, "/lock.png", png(16, 16, (200, 0, 0)))
    # /chep_XX for the games' trial timer and panel (TimerOverlay, Hud): one line a string.
    for code in ("SP", "BR"):
        write(out, "/chep_" + code, "".join(CHEP_TEXT.get(i, "") + "\n" for i in range(24)).encode("latin-1"))


def fegt(out):
    # /FEGT/spr record 0, the car sprites GameCanvas.drawFrame scales: 0..13 opponents (rear and side
    # view of 7 types), 14 puff, 15 and 16 shadows, 17 crashed opponent, 18..21 traffic (rear, side,
    # oncoming front and side), then from 22 the player: 9 bodies by steering, 14 wheel frames, 9
    # shadows, 9 brake lights. Each frame stands on its anchor (the car's ground point).
    palette = (0, 0xFFD02020, 0xFF20A020, 0xFFE0C020, 0xFF8020C0, 0xFF20C0C0, 0xFFE08020, 0xFFC0C0C0,
               0xFFB0B0B0, 0xFF202020, 0xFF707070, 0xFFF0F0F0, 0xFF806040, 0xFF2040E0, 0xFF101010, 0xFFFF0000)
    mods = [(40, 20, box(40, 20, 1 + t)) for t in range(7)]
    mods += [(12, 8, box(12, 8, 8)), (44, 6, box(44, 6, 9)), (40, 16, box(40, 16, 10)), (40, 22, box(40, 22, 11)),
             (40, 22, box(40, 22, 12)), (48, 24, box(48, 24, 13)), (10, 8, box(10, 8, 14)), (8, 4, box(8, 4, 15))]

    def side(m, h):
        return [(m, -26, -h, 0), (m, -14, -h, 0)]
    frames = []
    for t in range(7):
        frames += [[(t, -20, -20, 0)], side(t, 20)]
    frames += [[(7, -6, -8, 0)], [(8, -22, -4, 0)], [(8, -26, -4, 0), (8, -18, -4, 0)], [(9, -20, -16, 0)],
               [(10, -20, -22, 0)], side(10, 22), [(11, -20, -22, 0)], side(11, 22)]
    steer = range(-4, 5)
    frames += [[(12, -24 + 2 * s, -28, 0)] for s in steer]
    frames += [[(13, -24, b - 10, 0), (13, 14, b - 10, 0)] for w in range(7) for b in (0, 1)]
    frames += [[(8, -22 + 2 * s, -4, 0)] for s in steer]
    frames += [[(14, -20 + 2 * s, -22, 0), (14, 12 + 2 * s, -22, 0)] for s in steer]
    cars = sprite(mods, frames, palettes=[palette])
    # record 1, Car.bodyTable: per steering frame 6 anchor points (events, drift wheels, rear wheels).
    dot = [(1, 1, box(1, 1))]
    anchors = [(-24, -20), (24, -20), (-20, -6), (20, -6), (-18, -2), (18, -2)]
    body = sprite(dot, [[(0, x + 2 * s, y, 0) for x, y in anchors] for s in steer])
    # record 2, Car.wheelTable: animation w gives the two rolling wheel frames 2w and 2w+1.
    wheels = sprite(dot, [[(0, 0, 0, 0)]] * 14, anims=[[(2 * w, 1, 0, 0, 0), (2 * w + 1, 1, 0, 0, 0)] for w in range(7)])
    # record 3, Car.spriteTable and the markers: animations 0/1 bump sparks, 2/3 crash landing,
    # 4 crash smoke, 5 spare, 6 the race position markers (one step a position).
    fx = sprite([(8, 8, box(8, 8, 1)), (16, 8, box(16, 8, 2)), (20, 12, box(20, 12, 3)), (16, 12, box(16, 12, 4))],
                [[(0, -4, -8, 0)], [(0, -8, -8, 0), (0, 0, -12, 0)], [(1, -8, -8, 0)], [(1, -12, -8, 0), (1, -4, -12, 0)],
                 [(2, -10, -12, 0)], [(2, -14, -16, 0), (2, -6, -20, 0)]] + [[(3, 0, 0, 0)]] * 6,
                anims=[[(0, 3, 0, 0, 0), (1, 3, 0, 0, 0)]] * 2 + [[(2, 3, 0, 0, 0), (3, 3, 0, 0, 0)]] * 2
                + [[(4, 3, 0, 0, 0), (5, 3, 0, 0, 0)], [(4, 3, 0, 0, 0)], [(6 + p, 1, 0, 0, 0) for p in range(6)]],
                palettes=[(0, 0xFFFFFF40, 0xFFC8A864, 0xFF909090, 0xFFFFFFFF)])
    write(out, "/FEGT/spr", pack([cars, body, wheels, fx]))
    # /FEGT/snd: sound effects 11..15 (brake, bump, crash, drift or stall, landing), silent MIDI.
    write(out, "/FEGT/snd", pack([midi() if 11 <= i <= 15 else b"" for i in range(16)]))
    # /FEGT/track (big-endian): laps, lanes, segment count; per segment curve, slope, flags (0x30
    # open edges) and roadside object (0x3000 solid, 0x800 left side, id 0); the off-road sectors'
    # parameters 0..10 (left grass, right sand); no forks.
    runs = [(6, 0, 0), (8, 6, 0), (4, 0, 0), (8, -8, 0), (2, 0, 4), (2, 0, 0), (2, 0, -4), (4, 4, 0), (4, 0, 0)]
    segs = [(c, sl) for n, c, sl in runs for _ in range(n)]
    track = struct.pack(">bbh", 1, 4, len(segs))
    for i, (c, sl) in enumerate(segs):
        track += struct.pack(">bbbh", c, sl, 0 if c else 0x30, (0x3000 | (i & 1) << 11) if i % 3 == 0 else 0)
    track += struct.pack(">22h", 0, 0, 0, 0, 30, 20, 4096, 30, 150, 10, 0, 0, 0, 0, 0, 40, 30, 4096, 40, 200, 20, 1)
    write(out, "/FEGT/track", track + b"\0")


# MBRC: the packs GameCanvas.loadResource reads, each (name, first entry id, entry lengths); an entry
# starts where the one before it ends.
MBRC_PACKS = [
    ("ONLINE", 0, [2541]),
    ("SPRITES_GAMELOFT", 1, [30003]),
    ("SPRITES_COMMON", 2, [8668, 11208, 8906, 2042, 13263, 22947, 45021, 12392, 24511, 4530, 235, 5213, 2582,
                           53850, 2211, 502, 1002, 2170, 2926, 3228, 57654]),
    ("SPRITES_BG", 23, [75107, 6082, 564]),
    ("SPRITES_MENU", 26, [14418, 406, 9134]),
    ("MUSICS", 29, [6426, 8382, 11056, 7015, 7246, 7746, 12055, 6535]),
    ("SPRITES_COMBINE", 41, [6077]),
    ("SPRITES_BUBBLES", 44, [30449, 12587, 9306, 1598]),
    ("SPRITES_PITSTOP", 48, [1354, 33906, 1598]),
    ("SPRITES_FRACTIONS", 57, [41400, 5348, 16594]),
    ("STRINGS", 62, [30262, 33158, 33961, 31838, 33882, 32690, 32256]),
    ("SPRITES_INTRO", 69, [47723, 47187, 28941]),
    ("SPRITES_GRADE", 72, [4529, 5387]),
    ("SPRITES_STRESS", 74, [5480, 1288]),
    ("SPRITES_NUMBERS", 76, [17013]),
    ("COMMON_GAMESOUNDS", 80, [849, 605, 297, 141, 242, 177, 184, 205, 179, 143, 292, 339, 397, 219, 219, 243, 117,
                               266, 260, 240, 312, 698, 276, 1257]),
]
MBRC_SOUNDS = {0, 28} | set(range(29, 37)) | set(range(80, 104))

# MBRC text (one table per language 0..6, GameCanvas.readString): 776 short labels, the named ones
# below, every other one its own index.
MBRC_TEXT = {
    2: "Rows", 4: "Fractions", 8: "Counting", 12: "Blocks", 16: "Groups", 25: "Training", 26: "Results",
    29: "Options", 30: "About", 31: "Resume",
    34: "Help", 38: "Result", 39: "Unlocked", 40: "Vibration: ", 41: "Sound: ", 42: "on", 43: "off",
    44: "Instructions: ", 45: "Profile", 55: "Reset", 62: "Rows", 63: "Fractions", 64: "Counting",
    65: "Blocks", 66: "Groups", 86: "Score", 92: "Go", 94: "Time up", 210: "Welcome", 211: "Version x.x.x",
    213: "Sound on?", 214: "Yes", 215: "No", 220: "Press a key", 244: "%1", 248: "%1", 307: "Quit",
    308: "Quit?", 309: "Online?", 640: "%1", 755: "Daily test", 756: "Full version", 758: "Full version", 759: "only",
    760: "Get it", 761: "Back",
}


def mbrc_strings(table, count):
    """readString's format: byte 0 the width 2, the count and count offsets big-endian, then the
    zero-terminated texts (offsets counted from the end of the offset table)."""
    texts = [table.get(i, str(i)).encode("latin-1") + b"\0" for i in range(count)]
    offsets, at = b"", 0
    for t in texts:
        offsets += struct.pack(">H", at)
        at += len(t)
    return b"\2" + struct.pack(">H", count) + offsets + b"".join(texts)


def mbrc_layout():
    """Blob 17 (big-endian shorts): [1] 8 global values at [3..10] (percent for fast and slow
    answers, for streaks of 5, 10 and 15, the bonus percent for fast and slow answers), [2] the row
    length 12, then one row per game: points per level third, points per rating third, score bonus
    from level 0 to 99, fast then slow reaction time in ms from level 0 to 99."""
    values = [0, 8, 12, 150, 50, 110, 120, 130, 0, 120, 80]
    values += [1, 1, 1, 1, 1, 1, 100, 200, 1500, 1000, 4000, 3000] * 5
    return b"".join(struct.pack(">H", v) for v in values).ljust(502, b"\0")


def mbrc_levels():
    """/MBRC/levels.dat, the per-level tables PuzzleScreen reads through HitBox: for each game a
    byte table of ascending level breakpoints 1..n, then its parameter tables (bytes, or
    big-endian shorts), here one value for every level."""
    data = bytearray(13469)

    def table(at, values, fmt="b"):
        for i, v in enumerate(values):
            struct.pack_into(">" + fmt, data, at + i * struct.calcsize(fmt), v)
    # jumping blocks (98 levels): blocks, launch speed, lowest and highest speed, gravity, spread
    table(0, range(1, 99))
    for at, v in ((98, 3), (196, 20), (294, 5), (392, 10)):
        table(at, [v] * 98)
    table(490, [165] * 98, "h")
    table(686, [10] * 98, "h")
    # rows (100 levels): rows, second transition, candidates, cell kinds
    table(1666, range(1, 101))
    for at, v in ((1766, 3), (1866, 0), (1966, 3), (2066, 3)):
        table(at, [v] * 100)
    # fractions (99 levels): layouts, largest area, colours, cards, cards with the same
    # numerator, cards with the same denominator
    table(7062, range(1, 100))
    for at, v in ((7161, 1), (7260, 6), (7359, 3), (7458, 3), (7557, 1), (7656, 1)):
        table(at, [v] * 99)
    # groups (100 levels): digits a row, digits changed
    table(9389, range(1, 101))
    for at, v in ((9489, 4), (9589, 1)):
        table(at, [v] * 100)
    # counting (99 levels): rounds, items a round, spread, step, wait
    table(12281, range(1, 100))
    for at, v in ((12380, 1), (12479, 2), (12578, 2), (12677, 3), (12776, 2), (13073, 0), (13370, 8)):
        table(at, [v] * 99)
    table(12875, [1000] * 99, "h")
    table(13172, [160] * 99, "h")
    return bytes(data)


def mbrc_sprite(frames, palettes, anims=16):
    """A sprite record for Layout: frames of plain boxes (w, h, x, y, palette index), x and y from
    the anchor, a box higher than 216 cut in two; animation a shows frame a, or the frames listed."""
    modules, parts, index = [], [], {}
    for f in frames:
        parts.append([])
        for w, h, x, y, c in f:
            for top in range(0, h, 216):
                key = (w, min(216, h - top), c)
                if key not in index:
                    index[key] = len(modules)
                    modules.append((key[0], key[1], box(key[0], key[1], c)))
                parts[-1].append((index[key], x, y + top, 0))
    if isinstance(anims, int):
        anims = [[min(a, len(frames) - 1)] for a in range(anims)]
    return sprite(modules, parts, anims=[[(f, 1, 0, 0, 0) for f in a] for a in anims], palettes=palettes)


def mbrc_art():
    """The sprites whose frames make a screen usable, by entry id: full-screen opaque backgrounds,
    the banners and top bar (styles 0-5, highlighted 6-11), the soft keys, the rows game's pictures
    and frames, the fractions' pieces and cells and the groups' rows coloured by style; every other
    game sprite numbered boxes told apart by colour."""
    screen = [(240, 432, -120, -216, 1)]
    dark = [0xFF203048, 0xFF204030, 0xFF402820, 0xFF382040, 0xFF203838, 0xFF282828, 0xFF203048, 0xFF203048]
    banners = [(0, 0xFF3050A0)] * 5 + [(0, 0xFF505050)] + [(0, 0xFFD07000)] * 5 + [(0, 0xFF909090)]
    colours = (0, 0xFFE03030, 0xFF30C030, 0xFF3060F0, 0xFFF0F0F0, 0xFFF0D000, 0xFFC040C0, 0xFF30D0D0,
               0xFF808080, 0xFFF0F000, 0xFFF08000, 0xFF30A030, 0xFF303030)
    quarter = [(18, 18, -18, -18), (18, 18, 0, -18), (18, 18, -18, 0), (18, 18, 0, 0)]
    rows = [[quarter[k % 4] + (1 + k // 4,)] for k in range(12)]
    rows += [[(10, 10, -5, -5, 4 + k)] for k in range(3)] + [[(36, 36, -18, -18, 8)]]
    rows += [[(50, 50, -25, -25, c)] for c in (9, 10, 12, 11)]
    # a palette a style, each turning the colours one further, for sprites coloured by style
    styles = [(0,) + colours[1 + p:] + colours[1:1 + p] for p in range(12)]

    def grid(cols, rows, w, h):
        return [[(w - 1, h - 1, (i % cols - cols // 2) * w, (i // cols - rows // 2) * h, 1)]
                for i in range(cols * rows)]
    pies = grid(2, 2, 40, 40) + grid(4, 2, 20, 40) + grid(4, 4, 20, 20)
    art = {
        23: mbrc_sprite([screen], [(0, c) for c in dark]),
        26: mbrc_sprite([screen] + [[(16, 16, 0, 0, 2)]] * 31, [(0, 0xFF182838, 0xFFC0C0C0)]),
        69: mbrc_sprite([[], [], screen], [(0, 0xFF302050)]),
        70: mbrc_sprite([[], [], screen], [(0, 0xFF302050)]),
        20: mbrc_sprite([[], [(220, 41, -110, 0, 1)], [], [], [(240, 20, -120, 0, 1)]], banners),
        16: mbrc_sprite([[(16, 16, 0, 0, 1)]] * 8 + [[(40, 30, 0, 0, 2)], [(40, 30, 0, 0, 3)]]
                        + [[(16, 16, 0, 0, 1)]] * 4 + [[(40, 30, 0, 0, 2)], [(40, 30, 0, 0, 3)]],
                        [(0, 0xFFFFFFFF, 0xFF606060, 0xFFF0D000)]),
        41: mbrc_sprite(rows, [colours]),
    }
    # fractions: the pie pieces (animation 0, 1, 2 of 4, 8, 16 pieces) and the grid cells
    art[57] = mbrc_sprite(pies, styles, [range(4), range(4, 12), range(12, 28)])
    art[59] = mbrc_sprite(pies, styles, [range(4), range(12, 28)])
    art[58] = mbrc_sprite([[(21, 21, 0, 0, 1)]] * 16, styles)
    # groups: a row's frame, blinking under the cursor (0, 1), plain (2), the answer (3)
    art[76] = mbrc_sprite([[(216, 37, -108, -18, c)] for c in (9, 10, 12, 11)], [colours])
    boxes = mbrc_sprite([[(24, 24, -12, -12, 1 + k % 12)] for k in range(16)], styles[:8])
    for entry in (44, 45, 46, 48, 49):
        art[entry] = boxes
    # the results' rank pictures (group 1 slot 17), a box a rank, 21 ranks
    art[22] = mbrc_sprite([[(40, 40, -20, -20, 1 + k % 4)] for k in range(21)], [colours])
    return art


def mbrc(out):
    write(out, "/MBRC/levels.dat", mbrc_levels())
    # every other sprite: one frame (a transparent point) and 16 one-step animations of it
    blank = sprite([(1, 1, b"\0")], [[(0, 0, 0, 0)]], anims=[[(0, 1, 0, 0, 0)]] * 16)
    art = mbrc_art()
    for name, first, lengths in MBRC_PACKS:
        data = b""
        for i, n in enumerate(lengths):
            entry = first + i
            if entry in MBRC_SOUNDS:
                rec = midi()
            elif 62 <= entry <= 68:
                rec = mbrc_strings(MBRC_TEXT, 776)
            elif entry == 17:
                rec = mbrc_layout()
            else:
                rec = art.get(entry, blank)
            assert len(rec) <= n, entry
            data += rec.ljust(n, b"\0")
        write(out, "/MBRC/" + name, data)


# BUB2: the seven bubble colours (and an eighth), one a frame of the sprites below, and the
# palettes shift them so that palette p shows colour (frame + p) % 8.
BUB2_COLOURS = (0xFFE02020, 0xFF20C020, 0xFF2040E0, 0xFFE0E020, 0xFFC020C0, 0xFF20C0C0, 0xFFF08020, 0xFFE0E0E0)


def bub2_sprite(w, h, frames=64, anims=64, palettes=8, opaque=False, at=None, time=1, grown=(), page=None):
    """A placeholder sheet: frame f a w x h box of colour f % 8 (with a clear border unless
    opaque), placed around its anchor (its centre, or at = (x, y) its top-left); animation a one
    step of frame a, of time ticks. palettes: how many, for the masks the loaders take (8 covers
    255). grown: frames 6 px larger each way (four boxes 3 px apart). page: an ARGB colour for a
    frame and an animation more (numbered frames), the whole 240 x 432 screen from its top-left
    corner, opaque."""
    x, y = at if at else (-(w // 2), -(h // 2))
    mods = [(w, h, box(w, h, 1 + c, 0 if opaque or w < 4 or h < 4 else 1)) for c in range(8)]
    pals = [[0] + [BUB2_COLOURS[(c + p) % 8] for c in range(8)] for p in range(palettes)]
    parts = [[(f % 8, x + dx, y + dy, 0) for dx in (-3, 3) for dy in (-3, 3)] if f in grown
             else [(f % 8, x, y, 0)] for f in range(frames)]
    steps = [[(a % frames, time, 0, 0, 0)] for a in range(anims)]
    if page:
        mods.append((240, 216, box(240, 216, 9)))
        for pal in pals:
            pal.append(page)
        parts.append([(8, 0, 0, 0), (8, 0, 216, 0)])
        steps.append([(frames, time, 0, 0, 0)])
    return sprite(mods, parts, anims=steps, palettes=pals)


def bub2_font():
    """Frame 0 holds part 0, a clear 4 x 9 space (its x 1 the spacing), and part 1, a 5 x 9
    glyph box every character draws; palette p a plain colour; animation 0 two steps of frame 0
    (the boot samples step 1 of the middle font's, slot 4)."""
    mods = [(4, 9, box(4, 9, 0)), (5, 9, box(5, 9, 1))]
    pals = [(0, c) for c in (0xFFFFFFFF, 0xFFFFFF00, 0xFF80FFFF, 0xFFFF8080)]
    return sprite(mods, [[(0, 1, 0, 0), (1, 0, 0, 0)]], anims=[[(0, 1, 0, 0, 0)] * 2], palettes=pals)


def bub2_object(kind, values):
    """An entry BaseCanvas.loadObject reads: a type byte (1 short[], 2 int[]), u16 LE count, LE values."""
    fmt = {0: "<b", 1: "<h", 2: "<i"}[kind]
    return bytes((kind,)) + u16(len(values)) + b"".join(struct.pack(fmt, v) for v in values)


def bub2_wav():
    """A silent 8 kHz mono WAV of 80 samples."""
    data = b"\x80" * 80
    return (b"RIFF" + struct.pack("<I", 36 + len(data)) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, 8000, 8000, 1, 8)
            + b"data" + struct.pack("<I", len(data)) + data)


# BUB2 text, read by id (GameScreen's item codes are text ids); every other id up to 800 is its number.
# 17-20: help's two pages (two texts a page from hintTextBase, 17 after a tip), of other lengths.
BUB2_TEXT = {
    0: "Level", 6: "Yes", 7: "No", 17: "Help", 18: "Aim and fire", 19: "Help", 20: "Pop three", 34: "All on", 35: "All off", 39: "Exit?",
    41: "To worlds?", 43: "Press a key", 50: "Locked", 61: "More games", 62: "Play", 64: "Extra", 66: "Options", 67: "Info", 68: "Story",
    69: "Exit", 70: "Change world", 71: "Main menu", 72: "Bonus", 73: "Level list", 74: "Levels", 76: "Levels", 80: "World", 184: "Reset",
    185: "Music off", 186: "Music on", 187: "Sound off", 188: "Sound on", 193: "Story on", 194: "Story off", 203: "Sure?", 209: "Menu",
    211: "Worlds", 212: "Resume", 214: "To menu?", 215: "Restart?", 217: "Help", 226: "To menu", 228: "Quit level?", 230: "Help",
    293: "Version %s0", 427: "Fire up", 428: "Well done", 634: "Mode 2 text", 635: "Mode 2", 636: "Mode 1 text", 637: "Mode 1", 638: "Story", 690: "Cleared",
}
BUB2_TEXT.update({195 + w: "World %d" % (w + 1) for w in range(8)})


def bub2_text(own={}):
    """own: the labels a language pack says in its language."""
    return strings({i: own.get(i, BUB2_TEXT.get(i, str(i))) for i in range(801)})


# BUB2 sheets per pack: entry -> (w, h) of its frames (or a sheet); the bottom touch bar (/20 1),
# the loading screen (/20 2: frame 0 the whole screen, frame 1 the bar) and the fonts (/17 1-3).
BUB2_SHEETS = {
    "/20": {0: (20, 20), 1: None, 2: None},
    "/36": dict((e, (12, 32) if e == 3 else (24, 24)) for e in (0, 1, 2, 3, 4, 5, 6, 7, 9, 10)),
    "/37": dict((e, (40, 20)) for e in range(5)),
    "/23": dict((e, (19, 19)) for e in range(10)),
    "/24": dict((e, (30, 20)) for e in range(6)),
    # the bosses' sheets: 0 the cannon's (type 0), 1 the jumper's, 2 the ghost's, 3 the walker's,
    # 4 the cannon's of type 4; the cannon and the jumper stand on a bubble and reach down past it
    "/25": dict((e, (30, 60) if e in (0, 1, 4) else (30, 30)) for e in range(5)),
    "/26": dict((e, (20, 12)) for e in range(7)),
    "/27": {0: (60, 20)},
    "/28": dict((e, (30, 30)) for e in range(7)),
    "/30": dict((e, (38, 38)) for e in range(3)),
    "/32": dict((e, (19, 19)) for e in range(4)),
    "/38": {0: (100, 40)},
}


def bub2_arrays(*arrays):
    """GameScreen's read*Array format: a big-endian int count, then big-endian values of the
    array's kind ("b", "h" or "i")."""
    return b"".join(struct.pack(">I", len(v)) + b"".join(struct.pack(">" + k, x) for x in v) for k, v in arrays)


def bub2_stage():
    """Sheet 0 of /31: the playfield background, 240 x 320 opaque around its centre (two halves)."""
    half = [(240, 160, box(240, 160, 1))]
    return sprite(half, [[(0, -120, -160, 0), (0, -120, 0, 0)]], anims=[[(0, 1, 0, 0, 0)]],
                  palettes=[(0, 0xFF203050)] * 8)


def bub2_level(kind=0, bubbles=None, slot=(500, 150, 0)):
    """A level as GameScreen.parseHeader, startLevel and its loaders read it, little-endian: the
    header (game mode kind; no points, balloons or birds), the body of its kind, a queue of 20
    shots in colours 0-2, no triggers. Kinds 0 and 3 place bubbles as Bubble.load reads them:
    one slot at the top centre (x, y in thousandths of the screen, then its kind: the width
    Bubble.load gives it), its fixed core (colour 39, which
    never falls) at (0, 0) and round it three rows of five in colours 0-2 (column, row going down as
    negative numbers, colour, flags). Kind 4 is two flying bubbles on two paths round four
    points (loadLevel(byte[])). Kind 1 has no body; 2 is one endless stage; 5 (columns), 6
    (paths) and 7 (bases) start with three stored bunches of three bubbles (a core of colour 6,
    locked (flags 0x80) so that its slot falls once the two of one colour under it pop), 6 then
    has seven timed paths (each escape asks for one more bunch: seven end the level however its
    three targets and three escapes fall); 8 is a looping track of four steps (a square) and six
    nodes, each a bubble of colour 0. bubbles: the layout of kinds 0 and 3 instead (the boss
    levels'), slot its x, y and kind (its width: 8 the cannon's or the jumper's turning board, 12 the walker's floor)."""
    header = bytes((kind, 0)) + u16(0) + bytes(2) + u16(0) + bytes(2) + u16(0) + bytes(4)
    header += struct.pack("<iiii", 0, 0, 0, 0) + bytes(3) + bytes(22)
    # the 13 level parameters (GameScreen.itemValues); kind 3's ceiling moves every 4 shots (5)
    params = [4 if kind == 3 and i == 5 else 0 for i in range(13)]
    header += struct.pack("<i", 13) + b"".join(struct.pack("<i", v) for v in params) + struct.pack("<i", 0)
    header += u16(0) + u16(0) + bytes(5) + struct.pack("<ii", 0, 0)
    # kind 0 also hangs a tail under the cluster's left: two bubbles of colour 1 down to one of
    # colour 0, from which one more hangs, held by nothing else
    tail = [(0, -3, 1), (0, -4, 1), (1, -5, 0), (1, -6, 1)] if kind == 0 else []
    bubbles = bubbles or [(0, 0, 39)] + [(c, -r, (c + 2 + r) // 2 % 3) for r in range(3) for c in range(-2, 3) if c or r] + tail
    layout = bytes((1,)) + u16(slot[0]) + u16(slot[1]) + bytes((slot[2],)) + struct.pack("<i", len(bubbles))
    layout += b"".join(struct.pack("<bbbh", c, r, colour, 0) for c, r, colour in bubbles)
    bunches = bytes((3,)) + b"".join(struct.pack("<i", 3) + b"".join(struct.pack("<bbbi", c, r, 6 if c == r == 0 else b, 0x80 if c == r == 0 else 0)
                                                                  for c, r in ((0, 0), (0, -1), (1, -1))) for b in range(3))
    body = {
        0: layout, 3: layout, 1: b"",
        # points (thousandths of the screen), paths (length, then point and leg time each), flying
        # bubbles, targets, the sequence of (path, target) pairs
        4: struct.pack("<i", 4) + b"".join(u16(v) for v in (200, 200, 800, 200, 800, 450, 200, 450))
           + struct.pack("<i", 2) + b"".join(struct.pack("<i", 4) + b"".join(struct.pack("<bh", p, 1500) for p in path)
                                            for path in ((0, 1, 2, 3), (2, 3, 0, 1)))
           + bytes((2, 4)) + struct.pack("<i", 4) + bytes((0, 0, 1, 1)),
        # rows to add, stage count; kills to the next wave, shots to a new row, colours, most
        # powerups a row, five powerups (+7), powerup chance at the start, after one, its step,
        # three unused values, four weights, six items
        2: bytes((2,)) + struct.pack("<i", 1) + bytes((20, 2, 3, 1, 7, 8, 9, 10, 11, 0, 0, 0, 0, 0, 8, 1, 1, 1, 1)) + bytes(6),
        # column heights (thousandths of the screen height), targets, scroll (px a second), column
        # width (three columns wider than the screen, so each leaves it and is filled), interval;
        # shots all of colour 0
        5: bunches + struct.pack("<i", 3) + u16(20) * 3 + struct.pack("<iiiii", 1, 40, 100, 1000, 2000),
        # stored bunches, then the paths: bunch, start time, x (thousandths of the screen width),
        # falling speed (two thirds of it in px a second: 40); the step each escape takes off the
        # level's 100 (three escapes lose), targets
        6: bunches + struct.pack("<i", 7) + b"".join(struct.pack("<bihb", 0, t, 500, 60) for t in range(0, 14000, 2000)) + bytes((40, 3)),
        # a base every 2000 ms from 1000 ms on, falling 20 px a second, so each comes in 40 px
        # under the one before (all at the same point); three bases of bunch 0
        7: bunches + struct.pack("<ii", 2000, 1000) + u16(20) + struct.pack("<i", 3) + bytes((0, 0, 0)),
        # origin (thousandths of the screen), speed (thousandths of a step a second), directions,
        # nodes (colour, flags)
        8: u16(500) + u16(200) + u16(500) + struct.pack("<i", 4) + bytes((0, 1, 2, 3))
           + struct.pack("<i", 6) + struct.pack("<bh", 0, 0) * 6,
    }[kind]
    queue = struct.pack("<i", 20) + bytes(0 if kind in (5, 7) else i % 3 for i in range(20))
    return header + body + queue + struct.pack("<i", 0)


def bub2_record(kind, x, y, params):
    """A /34 record, little-endian shorts: type, an unused value, x, y, the param count, params."""
    return b"".join(u16(v) for v in [kind, 0, x, y, len(params)] + list(params))


def bub2_scripts():
    """/34: 0 the shared script (20 type 1 heads, the entities loadLevelSprites and
    the screens' sprite loops index by tile), then the script of each screen tile 1-19: a
    header record (type 20, the button list, for tile 1, the menus' tile; type 3, a panel, for
    the others; [9] no blink, [12] -1 = 8 rows a page, [13], [14] the screen's centre) and a
    type 11 cursor record (sheet 9 + [4], animation [5]) off the screen, where it hides no row:
    the menus draw their own selection, and the maps move it."""
    # entities 4-8, the map menu's five options (tile 12's type 4 records name them; kind 5
    # loads their sprites): a head (its frame's width, height and anchors), then type 2 records
    # keyed by the status the paint asks for (1, the fallback, drawn blue; 4 selected, yellow),
    # each before its type 5 sprite (sheet 9, animation = colour, palette 0, fixed)
    option = (bub2_record(1, 0, 0, [24, 24, 0, 0]) + bub2_record(2, 0, 0, [1]) + bub2_record(5, 0, 0, [0, 0, 2, 0, 1])
              + bub2_record(2, 0, 0, [4]) + bub2_record(5, 0, 0, [0, 0, 3, 0, 1]))
    shared = bub2_record(1, 0, 0, []) * 4 + option * 5 + bub2_record(1, 0, 0, []) * 11
    cursor = bub2_record(11, -30, -30, [0, 0, 0, 0, 0])
    # type 6, a text box (drawTextFrom fills a screen's boxes in order): [3] level 0, [4] width,
    # [5] height, [6] 0 one line or 1 wrapped, [7] font 0, [8] its palette (0 white, 1 yellow),
    # [9] vertical and [10] horizontal alignment (1 centred, 0 top); every screen's first two are a
    # title and a text, inside the loading screen's tip box (20, 108, 200 x 216); titles wrap
    # (mode 1 draws no highlight, which an empty title would show as a bare frame)
    def text(x, y, w, h, wrap=1, palette=0, top=False):
        return bub2_record(6, x, y, [0, w, h, wrap, 0, palette, 0 if top else 1, 1])
    texts = text(30, 118, 180, 20, 1, 1) + text(30, 146, 180, 170)
    tiles = [bub2_record(20 if t == 1 else 3, 0, 0, [0] * 9 + [-1, 120, 160]) + cursor + texts for t in range(1, 20)]
    # tile 2, the first world's map (type 10, one screen): a row of 14 nodes (type 4 records;
    # [7]-[10] the links up, down, left and right, [11] the node's kind); tile 10, the world
    # choice (type 12): a row of 12 worlds ([7]-[14] the links of the 8 directions, [10] left,
    # [11] right).
    # The map's nodes (24 x 24, 15 px apart) go up and down by turns, 40 px, so none covers the
    # next; its walker (/36 sheet 3) is a tall thin box.
    def row(count, y, links, zigzag=0):
        return b"".join(bub2_record(4, 20 + i * 200 // (count - 1), y + i % 2 * zigzag, [0] * 4 + links(i) + [0] * 3)
                        for i in range(count))
    side = lambda i, last: [i - 1 if i > 0 else -1, i + 1 if i < last else -1]
    # The map's header [8] names the sprite refreshBackground paints as its background: id 11,
    # the type 11 record before its cursor (the last 11 a tile has is its cursor), /36 sheet 0's
    # page (animation 64), at level -2, which no script draws (ids number the shared script's
    # type 5 records first, the options' ten, then each tile's 11s: 10 tile 1's cursor).
    tiles[1] = (bub2_record(10, 0, 0, [0] * 5 + [11] + [0] * 3 + [-1, 1, 1]) + bub2_record(11, 0, 0, [-2, 0, 64, 0, 0]) + cursor
                + row(14, 180, lambda i: [-1, -1] + side(i, 13) + [0], 40) + texts)
    tiles[9] = bub2_record(12, 0, 0, [0] * 9 + [-1, 120, 160]) + cursor + row(12, 160, lambda i: [-1] * 3 + side(i, 11) + [-1] * 3) + texts
    # tile 12, the map's menu (type 14): its title's box, then a label box under each option
    # (drawLabelAt writes the selected option k's label in the box after the k-th), then the
    # five options (type 4: [3] 0, [4] the entity drawn, [5]-[8] the links left, up, right and
    # down), each at the centre of its tap area, linked from the top (4) to the bottom (3).
    centres = ((205, 185), (44, 257), (66, 363), (161, 368), (127, 164))
    order = (4, 0, 1, 2, 3)
    def near(k):
        i = order.index(k)
        back, on = order[i - 1] if i > 0 else -1, order[i + 1] if i < 4 else -1
        return [back, back, on, on]
    tiles[11] = (bub2_record(14, 0, 0, [0] * 9 + [-1, 120, 160]) + cursor + text(30, 60, 180, 20, 1, 1)
                 + b"".join(text(x - 40, y + 14, 80, 12, 0) for x, y in centres)
                 + b"".join(bub2_record(4, x, y, [0, 4 + k] + near(k)) for k, (x, y) in enumerate(centres)))
    # tile 13, the story and end pages (type 16, openScreen's screens 10 and 11): its boxes the
    # frame, the title, the page's title and text, its number and the page count; rows 9 and 10
    # the page arrows (type 11) its update shows and hides; then the box its icon is centred in.
    tiles[12] = (bub2_record(16, 0, 0, [0] * 9 + [-1, 120, 160]) + cursor + text(20, 108, 200, 216, top=True)
                 + text(30, 130, 180, 20, 1, 1) + text(30, 160, 180, 70) + text(30, 240, 180, 60)
                 + text(100, 300, 20, 20, 0) + text(120, 300, 20, 20, 0)
                 + bub2_record(11, 65, 416, [0, 0, 0, 0, 0]) + bub2_record(11, 175, 416, [0, 0, 0, 0, 0])
                 + text(90, 330, 60, 40, 0))
    # tile 14, help (type 19): two pages, turned by keys and the page buttons.
    tiles[13] = bub2_record(19, 0, 0, [0] * 9 + [-1, 120, 160]) + cursor + texts
    # tile 16, info (type 24, the pages of openScreen's screen 15): its boxes the frame, the
    # title, the page's two texts, its number and the page count; rows 9 and 10 the page arrows
    # (type 11) it shows and hides. The frame is the tip box, so a tip shown from info (its
    # title in the frame, its text in the title's box) sits in it too.
    tiles[15] = (bub2_record(24, 0, 0, [0] * 9 + [-1, 120, 160]) + cursor + text(20, 108, 200, 216, top=True)
                 + text(30, 130, 180, 20, 1, 1) + text(30, 160, 180, 70) + text(30, 240, 180, 60)
                 + text(100, 300, 20, 20, 0) + text(120, 300, 20, 20, 0)
                 + bub2_record(11, 65, 416, [0, 0, 0, 0, 0]) + bub2_record(11, 175, 416, [0, 0, 0, 0, 0]))
    return [shared] + tiles


def bub2_menu():
    """Sheet 6 of /36, the menu: frame 0 the footer bar, frames 1 and 2 a button of one and two
    lines (part 0 a line's height, part 1 the text's width, part 2 the button drawn), frames 3 on
    24 x 24 boxes: 3 (the wheel's end) and 4 (a prompt's other choice) green, the rest blue (the
    selection: 5 + lines behind a menu row, 6 a prompt's choice); animation a one step of frame
    a, but 3 and 4 (the cursor over a row of one and two lines, and a touched choice) of 6 and 7."""
    mods = [(240, 20, box(240, 20, 1)), (140, 11, box(140, 11, 0)), (160, 24, box(160, 24, 2, 1)),
            (160, 36, box(160, 36, 2, 1)), (24, 24, box(24, 24, 3, 1)), (24, 24, box(24, 24, 2, 1))]
    frames = [[(0, -120, -20, 0)], [(1, -70, -5, 0), (1, -70, -5, 0), (2, -80, -12, 0)],
              [(1, -70, -5, 0), (1, -70, -5, 0), (3, -80, -18, 0)]] + [[(5, -12, -12, 0)]] * 2 + [[(4, -12, -12, 0)]] * 59
    pals = [[0] + [BUB2_COLOURS[(c + p) % 8] for c in range(4)] for p in range(8)]
    return sprite(mods, frames, anims=[[(a + 3 if a in (3, 4) else a, 1, 0, 0, 0)] for a in range(64)], palettes=pals)


def bub2_hub():
    """Sheet 0 of /23, the cannon's hub, whose animation 0 steps through its 51 turns: a grey box
    with a white mark 22 px out along the aim; frames 0-25 turn it right by frame * 219 / 25 of
    1024ths of a turn, frames 26-50 left."""
    frames = []
    for f in range(51):
        a = 2 * math.pi * (-f if f < 26 else f - 26) * 219 / 25 / 1024
        frames.append([(0, -9, -9, 0), (1, int(round(-22 * math.sin(a))) - 3, int(round(-22 * math.cos(a))) - 3, 0)])
    return sprite([(19, 19, box(19, 19, 1, 1)), (6, 6, box(6, 6, 2))], frames,
                  anims=[[(f, 1, 0, 0, 0) for f in range(51)]], palettes=[(0, 0xFF808080, 0xFFFFFFFF)] * 8)


def bub2_backdrop():
    """Sheet 2 of /30, the menus' backdrop: the whole 240 x 432 screen, opaque, from its top-left
    corner (two halves); every animation shows it."""
    half = [(240, 216, box(240, 216, 1))]
    return sprite(half, [[(0, 0, 0, 0), (0, 0, 216, 0)]], anims=[[(0, 1, 0, 0, 0)]] * 64,
                  palettes=[(0, 0xFF304878)] * 8)


def bub2(out):
    for name, entries in BUB2_SHEETS.items():
        records = []
        for e in range(max(entries) + 1):
            size = entries.get(e, (20, 20))
            records.append(bub2_sprite(*size) if size else b"")
        if name == "/20":
            bar = [(240, 112, box(240, 112, 1))] + [(50, 50, box(50, 50, c, 1)) for c in range(2, 8)]
            records[1] = sprite(bar, [[(0, 0, 0, 0)]] + [[(m, -25, -25, 0)] for m in range(1, 7)],
                                palettes=[[0] + [BUB2_COLOURS[c] for c in (3, 0, 1, 2, 4, 5, 6, 7)]])
            screen = [(240, 216, box(240, 216, 1)), (200, 10, box(200, 10, 2))]
            records[2] = sprite(screen, [[(0, 0, 0, 0), (0, 0, 216, 0)], [(1, 20, 0, 0)]],
                                palettes=[(0, 0xFF102040, 0xFFE0E020)])
        if name == "/36":
            records[6] = bub2_menu()
            # 0: the map's status dots (frames 47-50) ring the nodes drawn over them; 64 the
            # map's page, navy
            records[0] = bub2_sprite(24, 24, grown=range(47, 51), page=0xFF142850)
        if name == "/30":
            records[2] = bub2_backdrop()
        if name == "/23":
            records[0] = bub2_hub()
        if name == "/25":
            # 3, the walker's (boss types 2 and 5): each animation a box round its anchor (its
            # feet, on the floor's top) as wide as the six half columns it stands on, 15 ticks
            records[3] = bub2_sprite(56, 56, time=15)
        write(out, "/BUB2" + name, pack(records))
    font = bub2_font()
    write(out, "/BUB2/17", pack([bub2_object(1, [1] * 256), font, font, font]))
    write(out, "/BUB2/21", pack([png(240, 432, (20, 40, 80))]))
    write(out, "/BUB2/1", pack([bub2_text()]))
    for code, play in (("ES", "Jugar"), ("BR", "Jogar")):
        write(out, "/BUB2/SL_" + code, pack([bub2_text({62: play})]))
    # /33: 0 the tables (button ids, layers, the bubble shape, colour and size tables, chain
    # breakpoints), 1 the quarter sine in 16.16 (256 steps of a 1024-step turn) and the octant
    # arctangent (ratio 0-255 to 1024ths of a turn).
    sine = [int(round(math.sin(i * math.pi / 512) * 65536)) for i in range(256)]
    arc = [min(127, int(round(math.atan(i / 255) * 512 / math.pi))) for i in range(256)]
    write(out, "/BUB2/33", pack([bub2_arrays(("h", range(7, 29)), ("h", []), ("h", []), ("b", []), ("b", []),
                                             ("b", []), ("b", []), ("h", [3, 6, 10])),
                                 bub2_arrays(("i", sine), ("b", arc))]))
    # /35: 0 the bubble and burst rows (op 1: count byte and LE shorts, op 2 the same, at least 6),
    # then sheets 1-3. Rows 0 (the ghosts' and enemies' trails) and 1 (the bonus): two still
    # bubbles ([4] speed 0; the bonus's 40 px a second, all around) every 60 ms, 8 at most,
    # emitted for good ([9] -1; the bonus's for 1000 ms), each shown 400 ms (sheet 0, animation 2).
    group = lambda speed, time: b"".join(u16(v) for v in [0, 360, 0, 0, speed, 0, 2, 60, 8, time] + [0] * 6)
    rows = b"".join(b"\1\x10" + group(speed, time) + b"\2\x08" + b"".join(u16(v) for v in [0, 2, 400] + [0] * 5)
                    for speed, time in ((0, -1), (40, 1000)))
    rows += b"".join(b"\1\x10" + u16(1) * 16 + b"\2\x08" + u16(1) * 8 for _ in range(6))
    write(out, "/BUB2/35", pack([rows] + [bub2_sprite(19, 19)] * 3))
    # /14: 0 the guided levels, one pair (world 0, level 0 to row 0), and an edge row for row 0's
    # step 0 (the aim straight up); 1 the rows' notices, row 0's three pairs (start + 1 of text
    # 427, the y): its one step's notice, none on its reload, the closing notice. /16: no records
    # (LE int counts); /19: a record a world (its index, then three sound bytes: 0, music 4 + 0 in
    # play).
    write(out, "/BUB2/14", pack([struct.pack("<ibbbibbhh", 1, 0, 0, 0, 1, 0, 0, 0, 0),
                                 struct.pack("<ii6h", 1, 3, 1, 160, 0, 0, 2, 160)]))
    # /15: the boss of a level (world, level, boss type): level 9 of the first world is the
    # ghost boss (3), whose sprite sits at the slot's point, left free between two wings; 10 the
    # cannon (0), 11 the jumper (1), 12 the walker (2), who walks the top of its floor.
    bosses = ((0, 9, 3), (0, 10, 0), (0, 11, 1), (0, 12, 2))
    write(out, "/BUB2/15", pack([struct.pack("<i", len(bosses)) + b"".join(bytes(t) for t in bosses)]))
    write(out, "/BUB2/16", pack([struct.pack("<i", 0)]))
    write(out, "/BUB2/19", pack([struct.pack("<i", 12) + b"".join(bytes((w, 0, 0, 0)) for w in range(12))]))
    # /29: the stage of each level option, a type 2 record (x, y, sheet 0, animation 0, palette 0):
    # the background of /31 sheet 0 at the playfield's centre.
    stage = bytes((2,)) + u16(120) + u16(160) + u16(0) * 3
    write(out, "/BUB2/29", pack([stage] * 8))
    write(out, "/BUB2/31", pack([bub2_stage()] + [bub2_sprite(19, 19)] * 3))
    write(out, "/BUB2/34", pack(bub2_scripts()))
    # /2 to /13: the levels of each world: level k of the first world is of kind k (0 plain, 1
    # without a body, 2 endless, 3 to 8 the other loaders), level 9 the boss's (/15), every other
    # level the plain one, but level 12 (the last levelFlags has): the walker's floor, a width-12
    # slot (its kind) low on the screen, one row of 12 bubbles from the left edge's column (-6) to
    # the right's (5).
    for world in range(2, 14):
        levels = [bub2_level(k) for k in range(9)] if world == 2 else []
        if world == 2:
            levels.append(bub2_level(0, [(c, 0, abs(c) % 3) for c in (-5, -4, -3, 3, 4, 5)]))
            # the cannon's board (kind 8): row 0 a beam of seven, the core in its middle, which
            # the cannon walks; under the core three bubbles, which shots push to turn the board
            cannon = bub2_level(0, [(0, 0, 39)] + [(c, 0, (c + 3) % 3) for c in (-3, -2, -1, 1, 2, 3)]
                                + [(0, -1, 0), (1, -1, 1), (1, -2, 2)], (500, 150, 8))
            # the jumper's board (kind 8): row 0 of seven, the core (where it starts) in its middle,
            # and under each end a pair of one colour, which it fills again when shot away
            jumper = bub2_level(0, [(0, 0, 39), (-3, 0, 0), (-2, 0, 0), (-1, 0, 1), (1, 0, 2), (2, 0, 1), (3, 0, 1),
                                    (-3, -1, 2), (-2, -1, 2), (2, -1, 0), (3, -1, 0)], (500, 150, 8))
            levels += [cannon, jumper]
        levels += [bub2_level()] * (14 - len(levels))
        if world == 2:
            levels[12] = bub2_level(0, [(c, 0, abs(c) % 3) for c in range(-6, 6)], (500, 700, 12))
        write(out, "/BUB2/%d" % world, pack(levels))
    # /18: the sounds, 13 and 14 the boot's; a level's load reads 15-20 and 22, 26, 29; from 13 on
    # the effects, loaded as WAV (type 0), the rest music (MIDI)
    write(out, "/BUB2/18", pack([bub2_wav() if i >= 13 else midi() for i in range(30)]))


def spaw_pack(chunks):
    """A /SPAW pack: the compression flag 0, the offset count (chunks + 1) as one byte, u32 LE
    offsets counted from the end of this header (the last one ends the last chunk), then the
    chunks; an empty chunk reads as missing."""
    offsets, at = [], 0
    for c in chunks:
        offsets.append(at)
        at += len(c)
    offsets.append(at)
    return b"\0" + bytes((len(offsets),)) + b"".join(struct.pack("<I", o) for o in offsets) + b"".join(chunks)


def spaw_sheet(colour, size=16, frames=120, anims=100, backdrop=False):
    """A placeholder sheet: one size x size box, frames 0..frames-1 of four parts (enough for the
    part boxes read), animation i showing frame i for one tick; palettes 0..3 the same colour.
    backdrop: frame 120, shown by animation 100, is the menus' opaque background, the 240 x 432
    screen in dark blue (palette colour 2), of eight 120 x 108 tiles of module 1; the box is grey
    in palette 1 and yellow in palette 2 (the shop's marks)."""
    modules, frame_list, anim_list = [(size, size, box(size, size))], [[(0, 0, 0, 0)] * 4] * frames, \
        [[(i % frames, 1, 0, 0, 0)] for i in range(anims)]
    if backdrop:
        modules.append((120, 108, box(120, 108, 2)))
        frame_list = frame_list + [[(1, 120 * (i % 2), 108 * (i // 2), 0) for i in range(8)]]
        anim_list = anim_list + [[(frames, 1, 0, 0, 0)]]
    return sprite(modules, frame_list, anims=anim_list, palettes=[(0, colour, 0xFF182040)] * 4 if not backdrop else
                  [(0, colour, 0xFF182040), (0, 0xFF606060, 0xFF182040), (0, 0xFFFFE000, 0xFF182040), (0, colour, 0xFF182040)])


# The fonts' glyphs, 3 x 5 pixels (rows of bits, left bit first), drawn twice the size: the digits
# and the dot that the labels ("chunk.index") and the numbers are made of; every other printable
# character shows the block (SPAW_GLYPHS[11]).
SPAW_GLYPHS = ["111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
               "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111",
               "000000000000010", "111111111111111"]


def spaw_font():
    """A font: module 0 the space (4 wide, the 11-pixel line), modules 1-12 the glyphs of
    SPAW_GLYPHS (6 x 10); frame 0 part 0 the space (x 1: the gap after each glyph), part 1 + i
    glyph i (the character map's values). Palettes: orange (seen on the white menus and the dark
    title), red, grey, black."""
    def glyph(bits):
        return bytes(int(bits[(y // 2) * 3 + x // 2]) for y in range(10) for x in range(6))
    return sprite([(4, 11, box(4, 11, 0))] + [(6, 10, glyph(g)) for g in SPAW_GLYPHS],
                  [[(0, 1, 0, 0)] + [(1 + i, 0, 0, 0) for i in range(len(SPAW_GLYPHS))]] + [[(1, 0, 0, 0)]] * 3,
                  anims=[[(0, 1, 0, 0, 0)]],
                  palettes=[(0, c) for c in (0xFFFF8000, 0xFFE00000, 0xFF808080, 0xFF000000)])


def spaw_text(chunk, count=400):
    """A text chunk (loadFrameTable): u32 LE count, count u32 LE end offsets, the UTF-8 bytes; each
    entry a short plain label naming its chunk and index."""
    texts = [("%d.%d" % (chunk, i)).encode("utf-8") for i in range(count)]
    ends, at = b"", 0
    for t in texts:
        at += len(t)
        ends += struct.pack("<I", at)
    return struct.pack("<I", count) + ends + b"".join(texts)


def spaw_layout(elements=24, pages=0, rows=None, texts={}, marks={}, backdrop=False):
    """A UI layout (script op 18/12): records of type u8, 2 bytes, x and y s16 LE, a value count u8
    and the s16 LE values. By default elements of type 0 on a grid, not drawn (value 3 is 0) and
    with no animation (value 2 is -1). The help layout's element 4 is of type 7 and holds its last
    page (enterStage 0). texts: {element: (x, y, w, h, palette)}, text boxes of type 1 (drawElementAt:
    values width, height, vertical and horizontal alignment 1 = centred, font 0, palette).
    rows: a menu's rows (first element, count, top): text boxes 48 high (the rows' tap height) from
    x 30 to 210 in grey (palette 2; drawList draws the chosen one in palette 1, red), and last the
    list, of type 5, whose value 11 is the number of rows shown (getSelectedValue); first (element 0,
    or before the list when 0 is a row) the menu's opaque background, of type 0 drawn each frame
    under the rows (drawScreen: visible, static, animated: sheet 1's animation 100). marks:
    {element: (x, y, palette, static)}, a 16 x 16 box of sheet 1 drawn the same way in the palette
    setPalette gives it (1 grey, 2 yellow). backdrop: element 0 is the background drawn once into
    the back buffer, before the texts (static, not animated: sheet 1's frame 120; the results,
    drawResults)."""
    texts = dict(texts)
    if rows:
        first, count, top = rows
        texts.update({first + i: (30, top + 48 * i, 180, 48, 2) for i in range(count)})
        elements = max(elements, first + count + 2)
    rec = b""
    for i in range(elements):
        x, y = 20 + (i % 4) * 60, 40 + (i // 4) * 48
        kind, values = (7, [pages - 1]) if pages and i == 4 else (0, [0, 0, -1, 0] + [0] * 8)
        if i in texts:
            x, y, w, h, palette = texts[i]
            kind, values = 1, [w, h, 1, 1, 0, 0, palette, 0, 0, 0, 0]
        if rows and i == elements - 1:
            kind, values = 5, [0] * 11 + [rows[1]]
        if rows and i == (0 if rows[0] else elements - 2):
            x, y, kind, values = 0, 0, 0, [1, -1, 100, 1, 1, 0, -1, 0, 0, 0, 0, 0]
        if backdrop and i == 0:
            x, y, kind, values = 0, 0, 0, [1, 120, -1, 1, 1, 0, -1, 0, 0, 0, 0, 0]
        if i in marks:
            x, y, palette, static = marks[i]
            kind, values = 0, [1, -1, 0, 1, static, 0, -1, palette, 0, 0, 0, 0]
        rec += bytes((kind, 0, 0)) + u16(x) + u16(y) + bytes((len(values),)) + b"".join(u16(v) for v in values)
    return rec


# The menus' layouts (GameScreen.actionCosts: menu -> layout; actionDurations: its first row):
# layout: (first row element, rows, top). The level select's (5) 7 rows lie between the tap strips
# above (y 40-70) and below (y 402-432) that scroll it.
SPAW_MENUS = {0: (1, 7, 56), 1: (0, 4, 100), 2: (6, 2, 170), 3: (5, 2, 170), 4: (5, 4, 120), 5: (3, 7, 72),
              8: (2, 2, 170), 10: (8, 5, 100), 12: (1, 7, 56), 14: (2, 2, 170), 18: (4, 3, 120)}
# The boards' text boxes: {layout: {element: (x, y, w, h, palette)}}: title (9: the key prompt and
# the version), help (11: title, page number, page, key hint), about (17: title; 5 the scrolling
# text's clip box, 6 and 7 its fading bars), results (15: title, heading, counter, the kinds' rows,
# the percent and totals, the bonus, the key prompt), loading and level end (16: the level name,
# the key prompt).
SPAW_TEXTS = {
    9: {1: (20, 330, 200, 30, 0), 2: (20, 380, 200, 30, 2)},
    11: {5: (10, 20, 220, 40, 0), 6: (10, 330, 220, 30, 2), 7: (10, 80, 220, 240, 2), 8: (10, 370, 220, 30, 0)},
    17: {2: (10, 10, 220, 30, 0), 5: (0, 50, 240, 330, 2), 6: (0, 50, 240, 16, 0), 7: (0, 364, 240, 16, 0)},
    15: dict([(11, (10, 10, 220, 30, 0)), (12, (10, 45, 220, 30, 2)), (14, (10, 80, 100, 30, 0))]
             + [(20 + r, (120, 80 + 30 * r, 100, 30, 2)) for r in range(5)]
             + [(25 + r, (10, 240 + 30 * r, 220, 30, 2)) for r in range(4)]
             + [(32, (10, 360, 220, 30, 0)), (33, (10, 395, 220, 30, 0))]),
    16: {3: (10, 150, 220, 40, 0), 4: (20, 380, 200, 30, 0)},
}
# The shop's (10) marks of its two upgrade kinds (setDifficulty: the chosen one's in palette 2), beside
# their tap zones (y 130-161 and 190-221).
# The loading layout's (16) element 2: a visible graph item, the mark beside the level name that the
# loading steps draw only when it is visible (getVisibility).
SPAW_MARKS = {10: {22: (8, 138, 1, 1), 23: (216, 138, 1, 1), 28: (8, 198, 1, 1), 29: (216, 198, 1, 1)},
              16: {2: (8, 162, 1, 0)}}


# SPAW sheet colours (opaque): backgrounds dark, the rest told apart by plain colour.
SPAW_COLOURS = [0xFF3060C0, 0xFFC03030, 0xFF30C030, 0xFFC0C030, 0xFFC030C0, 0xFF30C0C0, 0xFFE08020, 0xFF808080]


def spaw(out):
    """/SPAW/<name> packs (GameScreen.loadSpawPack), uncompressed: the chunks the start-up, title and
    menu scripts read (commandQueue 0-3, 11-14), and one small level."""
    def sheets(n, first=0):
        return [spaw_sheet(SPAW_COLOURS[(first + i) % len(SPAW_COLOURS)]) for i in range(n)]
    # text chunks: 7 + L the texts of level L, up to level 13
    for code in ("SP", "BR"):
        write(out, "/SPAW/text_" + code, spaw_pack([spaw_text(c) for c in range(21)]))
    # m0: 0 the loading logo, 1 the dialog sheet, 2 sprite 20
    write(out, "/SPAW/m0", spaw_pack(sheets(3)))
    # m1: 0 the character map (the digits and the dot their glyphs, every other printable
    # character the block), 1 and 2 the fonts
    charmap = bytes(1 + c - 48 if 48 <= c <= 57 else 11 if c == 46 else 12 if c > 32 else 0 for c in range(256))
    write(out, "/SPAW/m1", spaw_pack([charmap, spaw_font(), spaw_font()]))
    # m2: 0 the title background, drawn at the screen centre: two opaque 240 x 216 halves
    title = sprite([(240, 216, box(240, 216))], [[(0, -120, -216, 0), (0, -120, 0, 0)]],
                   anims=[[(0, 1, 0, 0, 0)]], palettes=[(0, 0xFF203040)])
    write(out, "/SPAW/m2", spaw_pack([title]))
    write(out, "/SPAW/m7_0", spaw_pack(sheets(7, 1)))
    write(out, "/SPAW/m14_0", spaw_pack(sheets(6, 2)))
    write(out, "/SPAW/m14_1", spaw_pack(sheets(2, 3)))
    # m17: 0-7 interface sheets (0, sheet 1, with the menus' background), 8-26 the 19 UI layouts; the shop's (10) has the intro pages' elements 46-51,
    # the results' (15) reads elements up to 33
    write(out, "/SPAW/m17", spaw_pack([spaw_sheet(SPAW_COLOURS[4], backdrop=True)] + sheets(7, 5) + [spaw_layout({10: 53, 15: 34}.get(i, 24), 3 if i == 11 else 0,
                                                                  SPAW_MENUS.get(i), SPAW_TEXTS.get(i, {}),
                                                                  SPAW_MARKS.get(i, {}), i == 15)
                                                      for i in range(19)]))
    # m12 chunk 21: the volume table, per channel 0-3 and kind 0-2 sixteen values (kind 2: base 200)
    volumes = b"".join(bytes((ch, kind)) + bytes(([200] if kind == 2 else [0]) * 16)
                       for ch in range(4) for kind in range(3))
    # m12 chunks 0-13 (the levels of the level select's rows): the level files (GameScreen.loadActors): 16 header bytes (tile sheet 0, parallax
    # 100 %, no second sheet, no level or start script), then the actors, 10 bytes each: list (0 player, 1 enemy,
    # 2 item, 3 exit), type, x, y (pixels, at the feet), health, variant, sheet bank 4 (m3_0) and the
    # sheet in it: 0 blue player, 1 red enemy, 2 green item, 3 yellow exit
    def actor(lst, typ, x, y, health=0, variant=0):
        return bytes((lst, typ)) + u16(x) + u16(y) + bytes((health, variant, 4, lst))
    # The item is a unit of type 5 (kind 0, params[3]); the exit's variant is the label of the script
    # it starts before the results (the player's: the one its death starts before the restart). Then the
    # level's event scripts (parseEntries): record 101 with id 0 and one data byte (not flagged), holding
    # one op, 139 with one word (drop item 0).
    level = bytes((0, 0, 0, 0, 0, 0, 100, 100, 0xFF, 0, 0, 0xFF, 0xFF, 0, 0, 0)) + bytes((4,)) + \
        actor(0, 0, 40, 384, 3) + actor(1, 62, 200, 400, 1) + actor(2, 5, 120, 400) + actor(3, 19, 440, 400, 0, 0) + \
        bytes((101,)) + u16(0) + bytes((1, 0)) + bytes((139, 1)) + u16(0)
    # level 2, the shop's: only the player, holding 10 (stat 1, its charge, pays for weapon levels); the
    # script run once play starts (header byte 12) is event 0: a 101 record (id 0, one unflagged data
    # byte), then op 160, which opens the shop
    shop = bytes((0, 0, 0, 0, 0, 0, 100, 100, 0xFF, 0, 0, 0xFF, 0, 0, 0, 0)) + bytes((1,)) + \
        actor(0, 0, 40, 384, 10) + bytes((101,)) + u16(0) + bytes((1, 0, 160, 0))
    write(out, "/SPAW/m12", spaw_pack([level] * 2 + [shop] + [level] * 11 + [b""] * 7 + [volumes]))
    # m16_1, m16_2: sounds 0-12 (silent MIDI)
    for name in ("m16_1", "m16_2"):
        write(out, "/SPAW/" + name, spaw_pack([midi()] * 13))
    # play: m3_0, m4_0, m5_0 the sheets of sprite slots 60-89 (bank 4 + slot / 30, chunk slot % 30),
    # m9_0 the player's sheets 0-9
    for bank, name in enumerate(("m3_0", "m4_0", "m5_0")):
        write(out, "/SPAW/" + name, spaw_pack(sheets(30, bank)))
    write(out, "/SPAW/m9_0", spaw_pack(sheets(10, 5)))
    # levels 0-13: m10 chunk 2L the cells (s16 LE, row by row: tile 0 air, tile 1 the two ground
    # rows), chunk 2L+1 the header (width, height; byte 8 no second slot, byte 11 no level script)
    w, h = 30, 27
    cells = b"".join(u16(1 if y >= h - 2 else 0) for y in range(h) for x in range(w))
    header = bytes((w, h, 0, 0, 0, 0, 0, 0, 0xFF, 0, 0, 0xFF, 0, 0, 0, 0))
    write(out, "/SPAW/m10", spaw_pack([cells, header] * 14))
    # m11: chunk 2L+1 the tile type of each tile id (air 12, ground 0); the even chunks are the
    # sheets of the spawn types (chunk type * 2)
    types = bytes((12, 0)) + bytes(254)
    write(out, "/SPAW/m11", spaw_pack([c for i in range(14) for c in (spaw_sheet(SPAW_COLOURS[i % 8]), types)]))
    # m13: the entry list of each level, empty (count 0)
    write(out, "/SPAW/m13", spaw_pack([b"\0"] * 14))


def main():
    out = sys.argv[1]
    os.makedirs(out, exist_ok=True)
    for make in (launcher, fegt, spaw, mbrc, bub2):
        make(out)


if __name__ == "__main__":
    main()
