#!/usr/bin/env python3
"""Writes MILE's plain placeholder resources into src/main/resources (all but the texts aa/ab/ac).

Needs Pillow (Debian python3-pil) and the DejaVu fonts (fonts-dejavu-core); run python3 tools/gen_assets.py.
Readers: fonts GameScreen.loadFont; images GameScreen.loadTexture via cacheImage (textureBlocks[block][slot]);
rectangles and tile ids SpriteAtlas and Stats; maps BattleEngine loadMapData; music BattleEngine loadMusic.
"""
import os, struct
from PIL import Image, ImageDraw, ImageFont

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
TTF = '/usr/share/fonts/truetype/dejavu/'
CHARS = [c for c in range(32, 127)] + [c for c in range(160, 256)]


def put(name, data):
    with open(os.path.join(OUT, name.lstrip('/')), 'wb') as f:
        f.write(data)


def font(name, ttf, size, rgb):
    """.fnt type 1: u8 N, u8 1, u8 height, N chars, N srcX, N srcY, N widths; sheet 256 wide.
    GameScreen advances width + charSpacing (1), so widths are the advance less 1."""
    ft = ImageFont.truetype(TTF + ttf, size)
    h = max(ft.getbbox(chr(c))[3] for c in CHARS)
    xs, ys, ws, x, y = [], [], [], 0, 0
    lefts = [min(ft.getbbox(chr(c))[0], 0) for c in CHARS]
    for c, l in zip(CHARS, lefts):
        w = max(int(round(ft.getlength(chr(c)))) - 1, ft.getbbox(chr(c))[2] - 1, 3 if c == 32 else 1) - l
        if x + w > 256:
            x, y = 0, y + h
        xs.append(x); ys.append(y); ws.append(w); x += w + 1
    assert y + h <= 256 and max(xs) <= 255
    img = Image.new('RGBA', (256, y + h), (0, 0, 0, 0))
    d = ImageDraw.Draw(img)
    for c, gx, gy, l in zip(CHARS, xs, ys, lefts):
        d.text((gx - l, gy), chr(c), font=ft, fill=rgb + (255,))
    img.save(os.path.join(OUT, name + '.png'), optimize=True)
    put(name + '.fnt', bytes([len(CHARS), 1, h] + CHARS + xs + ys + ws))


def midi(name, notes, program, tempo=500000):
    """Format 0 Standard MIDI File, 96 ticks per beat; notes = (pitch, beats*4) pairs."""
    ev = b'\x00\xff\x51\x03' + tempo.to_bytes(3, 'big') + bytes([0, 0xC0, program])
    for pitch, q in notes:
        ev += bytes([0, 0x90, pitch, 96]) + varlen(24 * q) + bytes([0x80, pitch, 0])
    ev += b'\x00\xff\x2f\x00'
    put(name, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev)


def varlen(n):
    out = [n & 0x7f]
    while n > 0x7f:
        n >>= 7
        out.insert(0, 0x80 | (n & 0x7f))
    return bytes(out)


def png(w, h, bg=(0, 0, 0, 0)):
    img = Image.new('RGBA', (w, h), bg)
    return img, ImageDraw.Draw(img)


def save(name, img):
    img.save(os.path.join(OUT, name.lstrip('/') + '.png'), optimize=True)


def label(d, xy, text, size, rgb, anchor='mm'):
    d.text(xy, text, font=ImageFont.truetype(TTF + 'DejaVuSans-Bold.ttf', size), fill=rgb, anchor=anchor)


def panel(w, h, fill, edge, r=6):
    img, d = png(w, h)
    d.rounded_rectangle((0, 0, w - 1, h - 1), r, fill=fill, outline=edge, width=2)
    return img, d


def person(d, x, y, w, h, coat, skin=(240, 200, 160)):
    """A person of a few rectangles in the box x,y,w,h: head, body, legs."""
    hw = max(w // 3, 2)
    d.rectangle((x + (w - hw) // 2, y, x + (w + hw) // 2 - 1, y + h // 5), fill=skin)
    d.rectangle((x + w // 6, y + h // 5 + 1, x + w - w // 6 - 1, y + h * 3 // 5), fill=coat)
    d.rectangle((x + w // 4, y + h * 3 // 5 + 1, x + w // 2 - 1, y + h - 1), fill=(40, 40, 90))
    d.rectangle((x + w // 2, y + h * 3 // 5 + 1, x + w * 3 // 4 - 1, y + h - 1), fill=(40, 40, 90))


FLOORS = {0: (220, 215, 190), 16: (200, 230, 200), 17: (200, 215, 240), 18: (235, 205, 205),
          19: (240, 235, 190), 21: (200, 160, 110)}
WALL = (150, 190, 220)


def tile(d, n, x, y):
    """Room map tile n (image [0][1] /aq, tile set 0) at x, y."""
    dark = tuple(c * 3 // 4 for c in WALL)
    box = (x, y, x + 15, y + 15)
    floor = FLOORS.get(n, FLOORS[0])
    if n in (0, 1, 7, 12, 13, 14, 16, 17, 18, 19, 21):
        d.rectangle(box, fill=floor)
        if n in (1, 21):
            d.line((x, y + 7, x + 15, y + 7), fill=tuple(c - 30 for c in floor))
            d.line((x + (8 if n == 1 else 4), y, x + (8 if n == 1 else 4), y + 6), fill=tuple(c - 30 for c in floor))
            d.line((x + 12, y + 8, x + 12, y + 15), fill=tuple(c - 30 for c in floor))
        if n in (16, 17, 18, 19):
            d.rectangle(box, outline=tuple(c - 20 for c in floor))
        if n == 7:
            d.rectangle((x + 1, y + 1, x + 14, y + 14), fill=(170, 60, 60), outline=(120, 30, 30))
        if n == 12:
            d.rectangle((x + 5, y + 10, x + 10, y + 15), fill=(150, 90, 40))
            d.ellipse((x + 2, y + 1, x + 13, y + 11), fill=(40, 150, 60))
        if n == 13:
            d.rectangle((x + 2, y + 4, x + 13, y + 12), fill=(250, 250, 250), outline=(120, 140, 160))
            d.ellipse((x + 5, y + 6, x + 10, y + 10), fill=(120, 180, 230))
        if n == 14:
            d.rectangle((x, y + 3, x + 15, y + 12), fill=(160, 110, 60), outline=(100, 60, 30))
    elif n in (2, 3, 4, 5, 6, 10, 11, 20):
        d.rectangle(box, fill=WALL)
        if n == 3:
            d.rectangle((x + 3, y + 3, x + 12, y + 12), fill=(170, 220, 255), outline=dark)
        if n == 4:
            d.rectangle((x + 4, y + 4, x + 11, y + 10), fill=(250, 240, 200), outline=(120, 80, 40))
        if n == 5:
            d.rectangle((x + 2, y, x + 13, y + 15), fill=(150, 100, 50), outline=(90, 60, 30))
            d.point((x + 11, y + 8), fill=(250, 220, 0))
        if n == 6:
            d.rectangle((x, y + 11, x + 15, y + 15), fill=dark)
        if n == 10:
            d.rectangle((x, y, x + 2, y + 15), fill=dark)
        if n == 11:
            d.rectangle((x + 13, y, x + 15, y + 15), fill=dark)
        if n == 20:
            d.rectangle((x, y, x + 15, y + 3), fill=dark)
    elif n == 8:
        d.rectangle(box, fill=(235, 240, 245))
        d.line((x, y + 7, x + 15, y + 7), fill=(180, 190, 200)); d.line((x + 7, y, x + 7, y + 15), fill=(180, 190, 200))
    elif n == 9:
        d.rectangle(box, fill=(130, 130, 130))
        d.line((x, y + 15, x + 15, y), fill=(110, 110, 110))
    elif n == 33:
        d.rectangle(box, fill=WALL)
        d.rectangle((x + 2, y + 3, x + 13, y + 9), fill=(60, 110, 170), outline=(30, 60, 110))
        d.rectangle((x + 2, y + 9, x + 13, y + 12), fill=(40, 80, 140))
        d.line((x + 3, y + 13, x + 3, y + 15), fill=(60, 60, 60)); d.line((x + 12, y + 13, x + 12, y + 15), fill=(60, 60, 60))
    else:
        d.rectangle(box, fill=(0, 0, 0))


def room(name, w, h, floor, extra=()):
    """.map: u8 width, u8 height (16-px tiles), then w*h tile frames, row by row. Back wall rows
    0..4 (window row 2, base row 4, door at the right end), floor from row 5 (Stats layout)."""
    t = [[10] + [2] * (w - 2) + [11] for _ in range(5)] + [[floor] * w for _ in range(h - 5)]
    t[0] = [20] * w
    for c in range(2, w - 1, 3):
        t[2][c] = 3
    t[4] = [6] * w
    t[4][w - 1] = 5
    for (r, c, v) in extra:
        t[r][c] = v
    put(name + '.map', bytes([w, h] + [v for row in t for v in row]))


def block(img, first, tw, th, pic):
    """Cuts pic (tw*16 x th*16) into tiles first, first+1, ... row by row, 8 tiles per sheet row."""
    for r in range(th):
        for c in range(tw):
            n = first + r * tw + c
            img.paste(pic.crop((c * 16, r * 16, c * 16 + 16, r * 16 + 16)), ((n % 8) * 16, (n // 8) * 16))


def machine(tw, th, body, screen, kind):
    """A piece of equipment, tw x th tiles, standing on its bottom edge."""
    pic, d = png(tw * 16, th * 16)
    W, H = tw * 16, th * 16
    if kind == 'couch':
        d.rectangle((2, H - 24, W - 3, H - 13), fill=body, outline=(60, 60, 60))
        d.rectangle((6, H - 12, 9, H - 1), fill=(90, 90, 90)); d.rectangle((W - 10, H - 12, W - 7, H - 1), fill=(90, 90, 90))
        d.rectangle((W - 22, 4, W - 3, 22), fill=(60, 60, 60)); d.rectangle((W - 20, 6, W - 5, 20), fill=screen)
        d.rectangle((W - 14, 22, W - 11, H - 24), fill=(90, 90, 90))
    elif kind == 'arch':
        d.rectangle((4, 4, W - 5, H - 1), fill=body, outline=(60, 60, 60))
        d.rectangle((16, 16, W - 17, H - 1), fill=(0, 0, 0, 0), outline=(60, 60, 60))
        d.rectangle((W // 2 - 6, 7, W // 2 + 5, 13), fill=screen)
    elif kind == 'ring':
        d.ellipse((4, 2, W - 5, H - 10), fill=body, outline=(60, 60, 60))
        d.ellipse((20, 18, W - 21, H - 26), fill=(40, 40, 60))
        d.rectangle((0, H - 14, W - 1, H - 1), fill=(200, 200, 210), outline=(60, 60, 60))
    else:
        d.rectangle((2, 8, W - 3, H - 1), fill=body, outline=(60, 60, 60))
        d.rectangle((8, 14, W - 9, 28), fill=screen, outline=(40, 40, 40))
        d.rectangle((8, H - 12, W - 9, H - 6), fill=tuple(c - 40 for c in body))
    return pic


def figure(w, h, coat, skin=(240, 200, 160)):
    pic, d = png(w, h)
    person(d, 2, h - 30, w - 4, 30, coat, skin)
    return pic


def main():
    os.makedirs(os.path.join(OUT, '130x130_LowEnd', 'tileset'), exist_ok=True)
    # Fonts 1..6 = fonts[0..5] (GameEngine.initGame, selectFont(n)); heights 12 and 14.
    font('ak', 'DejaVuSans.ttf', 10, (16, 32, 80))         # 1: body text, soft keys, lists
    font('am', 'DejaVuSans.ttf', 10, (255, 255, 255))      # 2: white text
    font('an', 'DejaVuSans-Bold.ttf', 10, (170, 20, 20))   # 3: titles, marked rows
    font('al', 'DejaVuSans-Bold.ttf', 10, (20, 110, 30))   # 4: green
    font('ao', 'DejaVuSans-Bold.ttf', 10, (255, 255, 255)) # 5: white bold
    font('ap', 'DejaVuSans-Bold.ttf', 11, (16, 32, 96))    # 6: menu rows and titles
    # Menu frame, textureBlocks[4][0..4] (GameEngine drawSlideIn, menuContentTop): full background,
    # body panel, bottom-left and bottom-right soft-key tabs, top bar; light, for dark text.
    img, d = png(240, 297, (120, 200, 210, 255))
    for y in range(0, 297, 40):
        for x in range(20 - (y // 40 % 2) * 20, 240, 40):
            d.rectangle((x + 6, y + 14, x + 18, y + 18), fill=(235, 250, 250))
            d.rectangle((x + 10, y + 10, x + 14, y + 22), fill=(235, 250, 250))
    save('bs', img)
    img, d = panel(224, 224, (250, 246, 230), (30, 60, 140), 10)
    save('bt', img)
    for name in ('bu', 'bv'):
        img, d = panel(80, 20, (250, 246, 230), (30, 60, 140), 4)
        save(name, img)
    img, d = png(240, 28, (30, 60, 140, 255))
    d.rectangle((0, 25, 239, 27), fill=(250, 246, 230))
    d.rectangle((8, 9, 22, 15), fill=(220, 30, 30)); d.rectangle((12, 5, 18, 19), fill=(220, 30, 30))
    label(d, (120, 13), 'MILE', 16, (255, 255, 255))
    save('bw', img)
    # Splash images textureBlocks[1][0..1] ("/spl1.d5", "/spl2.d5"), centred on white.
    for i, text in ((1, 'STUDIO'), (2, 'MILE')):
        img, d = panel(200, 100, (30, 60, 140), (220, 30, 30), 12)
        label(d, (100, 50), text, 28, (255, 255, 255))
        save('spl%d.d5' % i, img)
    # Operator logo (BattleEngine loadLogo: "/" + Operator-Logo minus extension + ".png").
    img, d = panel(96, 48, (255, 255, 255), (20, 90, 90), 8)
    label(d, (48, 24), 'GAMES', 16, (20, 90, 90))
    save('gmg', img)
    # Touch strip of GameCanvas (drawn at y 225): two rows of 7 buttons, 30x41, at y 11 and 61.
    img, d = png(240, 105, (40, 40, 40, 255))
    for r, keys in enumerate(('1 2 3 4 5 6 ^', '7 8 9 OK < > v')):
        for x, k in zip((0, 36, 70, 104, 137, 172, 206), keys.split()):
            d.rounded_rectangle((x, 11 + 50 * r, x + 30, 52 + 50 * r), 5, fill=(200, 200, 210), outline=(90, 90, 110))
            label(d, (x + 15, 31 + 50 * r), k, 12, (30, 30, 60))
    save('buttons', img)
    # Pictures: [0][12] /be full-screen picture (GameEngine centerTitleImage at y 0, text below y 185 on
    # its plain lower part: 34 bankrupt, 84 inbox), [0][5] /bn title page (BattleEngine drawPageFrame,
    # centred in 128 at y -19; tall enough for the rows of the 240-wide pages, down to y 230, with the
    # page counter 18 px above its bottom edge).
    img, d = png(240, 320, (120, 200, 210, 255))
    d.rectangle((0, 180, 239, 319), fill=(235, 240, 245))
    d.rectangle((40, 50, 200, 170), fill=(245, 245, 240), outline=(60, 60, 60))
    d.rectangle((95, 20, 145, 50), fill=(245, 245, 240), outline=(60, 60, 60))
    d.rectangle((113, 26, 127, 44), fill=(220, 30, 30)); d.rectangle((104, 32, 136, 38), fill=(220, 30, 30))
    for x in range(52, 190, 24):
        d.rectangle((x, 64, x + 14, 80), fill=(170, 220, 255), outline=(60, 60, 60))
    d.rectangle((105, 130, 135, 170), fill=(150, 100, 50))
    d.line((40, 170, 200, 50), fill=(200, 0, 0), width=5)
    save('be', img)
    img, d = panel(112, 287, (250, 246, 230), (120, 80, 40), 6)
    d.rectangle((36, 0, 76, 10), fill=(150, 150, 160))
    for y in range(56, 260, 12):
        d.line((10, y, 101, y), fill=(190, 200, 220))
    save('bn', img)
    # Strips of equal cells: [0][13] /bf 4 frames (HUD icon), [0][15] /bk 3 cells (cursor),
    # [0][16] /bl 3 cells down (marker), [0][17] /bm 4 cells (marker sign), [0][19] /bp 5 cells (mood).
    img, d = png(64, 16)
    for i in range(4):
        d.ellipse((i * 16 + 1, 1, i * 16 + 14, 14), fill=(255, 255, 255), outline=(30, 60, 140))
        d.line((i * 16 + 8, 8, i * 16 + 8 + (0, 5, 0, -5)[i], 8 + (-5, 0, 5, 0)[i]), fill=(200, 0, 0), width=2)
    save('bf', img)
    img, d = png(48, 16)
    for i in range(3):
        d.polygon([(i * 16 + 2, 2 + i), (i * 16 + 13, 2 + i), (i * 16 + 7, 13)], fill=(250, 220, 0), outline=(120, 80, 0))
    save('bk', img)
    img, d = png(16, 48)
    for i, col in enumerate(((60, 170, 60), (240, 180, 0), (210, 40, 40))):
        d.ellipse((1, i * 16 + 1, 14, i * 16 + 14), fill=col, outline=(40, 40, 40))
    save('bl', img)
    img, d = png(40, 10)
    for i in range(4):
        label(d, (i * 10 + 5, 5), '+?!$'[i], 9, (255, 255, 255))
    save('bm', img)
    img, d = png(50, 10)  # mood 0 (very good) .. 4 (very bad), GameEngine classifyValue
    for i, col in enumerate(((20, 160, 40), (130, 200, 50), (240, 210, 0), (250, 140, 0), (220, 30, 30))):
        x = i * 10
        d.ellipse((x, 0, x + 9, 9), fill=col, outline=(40, 40, 40))
        d.point([(x + 3, 3), (x + 6, 3)], fill=(0, 0, 0))
        mouth = ((6, 7, 7, 6), (6, 7, 7, 6), (6, 6, 6, 6), (7, 6, 6, 7), (7, 6, 6, 7))[i]
        d.point([(x + 3 + k, mouth[k]) for k in range(4)], fill=(0, 0, 0))
    save('bp', img)
    # No reader found for [0][18] /bo, [0][20] /bq, [0][21] /br: 16-px cell strips.
    for name, col in (('bo', (60, 170, 60)), ('bq', (210, 40, 40)), ('br', (30, 60, 140))):
        img, d = png(64, 16)
        for i in range(4):
            d.rectangle((i * 16 + 2, 2, i * 16 + 13, 13), fill=col, outline=(255, 255, 255))
        save(name, img)
    # Music tracks 0..5 (BattleEngine loadMusic); track 0 loops in the menus.
    C, D, E, F, G, A, B, c = 60, 62, 64, 65, 67, 69, 71, 72
    midi('ab.mid', [(C, 2), (E, 2), (G, 2), (E, 2), (F, 2), (A, 2), (G, 4), (E, 2), (G, 2), (c, 2), (G, 2),
                    (F, 2), (D, 2), (C, 4)], 0)
    midi('ac.mid', [(G, 2), (A, 2), (B, 2), (c, 4)], 0)
    midi('ad.mid', [(E, 2), (D, 2), (C, 4)], 0)
    midi('ae.mid', [(C, 1), (E, 1), (G, 1), (c, 3)], 11)
    midi('af.mid', [(c, 1), (G, 1)], 11)
    midi('ag.mid', [(A, 2), (F, 2), (D, 4)], 0)
    # UI sheet /bd = textureBlocks[0][0], 128x64, rectangles as SpriteAtlas.regions / arrowSprites
    # give them.
    navy, cream, red = (30, 60, 140), (250, 246, 230), (200, 30, 30)
    img, d = png(128, 64)
    for x0, h, fill in ((0, 20, cream), (16, 18, cream), (32, 14, (200, 225, 245))):
        d.rounded_rectangle((x0, 0, x0 + 15, h - 1), 3, fill=fill, outline=navy, width=2)  # caps 4, middle 8
    d.rounded_rectangle((48, 0, 55, 5), 2, fill=(80, 190, 90), outline=(20, 90, 30))      # regions 2..4
    d.rectangle((56, 0, 67, 11), fill=(255, 255, 255), outline=navy)                       # region 0
    d.line([(69, 5), (71, 8), (76, 1)], fill=(20, 150, 40), width=2)                       # region 7, tick
    d.rounded_rectangle((80, 0, 95, 15), 4, fill=(255, 255, 255), outline=navy, width=2)  # regions 5, 6
    d.polygon([(96, 4), (101, 0), (101, 8)], fill=red)                                     # sprite 0/1, left
    d.polygon([(107, 4), (102, 0), (102, 8)], fill=red)                                    # sprite 2/3, right
    d.polygon([(112, 0), (108, 5), (116, 5)], fill=red)                                    # sprite 4/5, up
    d.polygon([(112, 11), (108, 6), (116, 6)], fill=red)                                   # sprite 6/7, down
    # region 17 grid (BattleEngine drawFloorPanel, the hospital overview): 14x14 cells at (14c,
    # 24+14r); columns 0..5 room looks (types 3, 1, 2, 0/6/7/8, 4, 5), 6 unused, 7 the current-room
    # outline; row 1 darker.
    looks = [(235, 120, 120), (120, 160, 235), (120, 210, 130), (190, 190, 190), (240, 220, 110), (190, 140, 220)]
    for r in range(2):
        for c, col in enumerate(looks):
            col = tuple(v - 30 * r for v in col)
            d.rectangle((14 * c, 24 + 14 * r, 14 * c + 13, 37 + 14 * r), fill=col, outline=tuple(v - 70 for v in col))
        d.rectangle((98, 24 + 14 * r, 111, 37 + 14 * r), outline=(250, 220, 0))
        d.rectangle((99, 25 + 14 * r, 110, 36 + 14 * r), outline=(250, 220, 0))
    save('bd', img)
    # Room maps 0..7 = room types 0..7 (BattleEngine loadMapData; sizes as GameEngine.roomLayouts):
    # lobby 18x9, the others 8x9. All tiles are below 256, so they come from tile set 0 = /aq.
    room('ax', 18, 9, 1, [(8, 1, 12), (8, 16, 12), (6, 13, 7), (7, 13, 7), (2, 14, 4)])
    room('ay', 8, 9, 17)
    room('az', 8, 9, 16)
    room('bb', 8, 9, 18)
    room('ba', 8, 9, 19, [(2, 6, 4)])
    room('bc', 8, 9, 21)
    room('130x130_LowEnd/tileset/maintenance', 8, 9, 9, [(8, 6, 14)])
    room('130x130_LowEnd/tileset/bathroom', 8, 9, 8, [(5, 1, 13), (5, 3, 13), (5, 5, 13)])
    img, d = png(128, 80, (0, 0, 0, 255))
    for n in list(range(22)) + [33]:
        tile(d, n, (n % 8) * 16, (n // 8) * 16)
    save('aq', img)
    # Object layers (Stats tables; cell = tile + (layer+1)*256; BattleEngine roomTileSets):
    # layer 0 /ar: four diagnosis machines 4x4 (tiles 16i..16i+15), patients inside 64..75.
    gowns = [(120, 170, 230), (230, 150, 180), (150, 210, 150), (230, 200, 120)]
    img, d = png(128, 160)
    for i, (kind, body, scr) in enumerate((('couch', (240, 240, 240), (120, 220, 120)),
                                           ('arch', (190, 190, 200), (90, 90, 90)),
                                           ('couch', (210, 230, 250), (40, 60, 120)),
                                           ('ring', (235, 235, 240), (40, 40, 60)))):
        block(img, 16 * i, 4, 4, machine(4, 4, body, scr, kind))
    for a, g in enumerate(gowns):
        block(img, 64 + 3 * a, 1, 3, figure(16, 48, g))
    save('ar', img)
    # layer 1 /as: desk 0..11 (6x2), operating table 12..31 (5x4), ward 32..55 (6x4), plant 56,
    # lobby counter 57..68 (6x2), drinks machine 69..70 (1x2), sofa 71..74 (2x2).
    img, d = png(128, 160)
    pic, p = png(96, 32)
    p.rectangle((2, 6, 93, 16), fill=(170, 120, 70), outline=(90, 60, 30))
    p.rectangle((6, 17, 11, 31), fill=(120, 80, 40)); p.rectangle((84, 17, 89, 31), fill=(120, 80, 40))
    p.rectangle((40, 0, 55, 6), fill=(60, 60, 60))
    block(img, 0, 6, 2, pic)
    pic, p = png(80, 64)
    p.ellipse((24, 0, 56, 12), fill=(250, 250, 200), outline=(90, 90, 90)); p.line((40, 12, 40, 30), fill=(90, 90, 90), width=2)
    p.rectangle((6, 34, 73, 44), fill=(120, 200, 190), outline=(40, 90, 90))
    p.rectangle((36, 45, 43, 63), fill=(120, 120, 120))
    block(img, 12, 5, 4, pic)
    pic, p = png(96, 64)
    for bx in (2, 50):
        p.rectangle((bx, 28, bx + 43, 50), fill=(250, 250, 250), outline=(80, 80, 120))
        p.rectangle((bx, 20, bx + 4, 63), fill=(150, 150, 170)); p.rectangle((bx + 39, 36, bx + 43, 63), fill=(150, 150, 170))
        p.rectangle((bx + 6, 30, bx + 14, 36), fill=(255, 255, 255), outline=(160, 160, 160))
        p.rectangle((bx + 16, 32, bx + 38, 48), fill=(120, 160, 220))
    block(img, 32, 6, 4, pic)
    pic, p = png(16, 16)
    p.rectangle((5, 10, 10, 15), fill=(150, 90, 40)); p.ellipse((2, 0, 13, 11), fill=(40, 150, 60))
    block(img, 56, 1, 1, pic)
    pic, p = png(96, 32)
    p.rectangle((0, 8, 95, 31), fill=(160, 110, 60), outline=(90, 60, 30))
    p.rectangle((0, 4, 95, 9), fill=(200, 160, 110), outline=(90, 60, 30))
    block(img, 57, 6, 2, pic)
    pic, p = png(16, 32)
    p.rectangle((1, 0, 14, 31), fill=(200, 40, 40), outline=(90, 20, 20)); p.rectangle((4, 4, 11, 14), fill=(170, 220, 255))
    block(img, 69, 1, 2, pic)
    pic, p = png(32, 32)
    p.rectangle((0, 6, 31, 25), fill=(90, 120, 200), outline=(40, 60, 120)); p.rectangle((4, 14, 27, 25), fill=(110, 140, 220))
    p.rectangle((2, 26, 5, 31), fill=(60, 60, 60)); p.rectangle((26, 26, 29, 31), fill=(60, 60, 60))
    block(img, 71, 2, 2, pic)
    save('as', img)
    # layer 2 /at: common treatment machine 0..19 (5x4), patients inside 20..31, lamp frames 32..35.
    img, d = png(128, 80)
    block(img, 0, 5, 4, machine(5, 4, (220, 225, 235), (200, 200, 200), 'box'))
    for a, g in enumerate(gowns):
        block(img, 20 + 3 * a, 1, 3, figure(16, 48, g))
    for f, col in enumerate(((90, 90, 90), (250, 220, 0), (250, 150, 0), (250, 60, 0))):
        d.ellipse((f * 16 + 4, 4 * 16 + 4, f * 16 + 11, 4 * 16 + 11), fill=col, outline=(40, 40, 40))
    save('at', img)
    # layer 3 /au: screen icon per animated treatment, tiles 0..4, 9..13, 18..22, 27..30.
    img, d = png(128, 64)
    for i, n in enumerate(list(range(0, 5)) + list(range(9, 14)) + list(range(18, 23)) + list(range(27, 31))):
        x, y = (n % 8) * 16, (n // 8) * 16
        d.rectangle((x + 1, y + 2, x + 14, y + 13), fill=(30, 30, 40), outline=(90, 90, 90))
        col = ((i * 53) % 200 + 55, (i * 97) % 200 + 55, (i * 29) % 200 + 55)
        d.line([(x + 2, y + 8), (x + 5, y + 8), (x + 7, y + 4), (x + 9, y + 11), (x + 11, y + 8), (x + 13, y + 8)], fill=col)
    save('au', img)
    # set 5 /av: heads of waiting patients on the lobby seats (patients [35] = 0..5), 8 looks.
    img, d = png(128, 16)
    for i in range(8):
        x = i * 16
        d.ellipse((x + 4, 2, x + 11, 11), fill=((240, 200, 160), (200, 150, 110), (140, 100, 70))[i % 3])
        d.rectangle((x + 4, 1, x + 11, 4), fill=((60, 40, 20), (230, 200, 90), (20, 20, 20), (150, 70, 30))[i % 4])
    save('av', img)
    # set 6 /aw: litter left by a patient (tile 0), more looks beside it.
    img, d = png(64, 16)
    for i, col in enumerate(((240, 240, 240), (200, 50, 50), (90, 160, 90), (200, 200, 80))):
        d.polygon([(i * 16 + 4, 11), (i * 16 + 9, 9), (i * 16 + 12, 13), (i * 16 + 6, 14)], fill=col, outline=(90, 90, 90))
    save('aw', img)
    # People sheets (SpriteAtlas patientTiles, staffTiles, supportStaffTiles, anim104Tiles): 16x32 cells,
    # feet on the bottom row: /bi [0][2], /bg [0][3], /bh [0][4] 8 figures, /bj [0][14] one.
    looks = [(250, 250, 250), (230, 150, 180), (120, 170, 230), (90, 160, 90), (200, 80, 60),
             (230, 200, 120), (130, 130, 140), (160, 110, 200)]
    for name, shift in (('bi', 0), ('bg', 3), ('bh', 5)):
        img, d = png(128, 32)
        for i in range(8):
            img.paste(figure(16, 32, looks[(i + shift) % 8], ((240, 200, 160), (200, 150, 110), (140, 100, 70))[i % 3]), (i * 16, 0))
        save(name, img)
    save('bj', figure(16, 32, (40, 60, 140)))


if __name__ == '__main__':
    main()
