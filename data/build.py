#!/usr/bin/env python3
"""Builds the game's data into src/main/resources (python3, stdlib only).

    python3 data/build.py

Each folder data/<pack>/ becomes src/main/resources/<pack>.pak (layout of ResourcePack: int count;
count x {int nameLen, name, int length}; then the entries' bytes; ints 4-byte big-endian). Entry
names are "/" + file name. Maps come first, in name order, so the first map of a pack sits at
offset 0, where the '?' script command edits it; the other files follow in name order.

Text files (.s scripts, .r actors and skills, .asp animations) are kept as plain UTF-8 here; they
are written with a byte-order mark (decodeUtf8 drops the first character) and CR LF line ends
(scripts are split on CR).

A .map file is a text picture of one map, compiled to loadMap's binary form: bytes cols, rows, 16,
16; per cell, row by row, a ground byte and an object byte (0); a script count; per script a
2-byte tile index (row * cols + col), a name length and the name (ASCII, no leading '/'). In the
picture '#' is a wall (tile 2, stored negative so it blocks) and '.' grass (tile 1); a letter is a
script tile defined by a line "letter=script,tile" (a negative tile blocks: fire facing it runs
the script; a positive one runs it when stepped on). Lines starting with ';' are comments.

The art is generated below: flat-colour paletted PNGs (placeholders).
"""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')
TEXT_TYPES = ('.s', '.r', '.asp')
TILE = 16

# Tile image cells (value n in a map draws cell n-1).
GRASS, WALL, DOOR, HERB, SHOP, SIGN, CHEST = 1, 2, 3, 4, 5, 6, 7
TILE_COLOURS = [(80, 160, 64), (110, 110, 110), (140, 90, 40), (180, 220, 60), (60, 90, 200), (200, 170, 90),
				(230, 190, 30)]

WHITE = (255, 255, 255)  # the colour key: actors' white pixels become transparent
ACTOR_ROWS = [(200, 60, 60), (60, 160, 60), (60, 60, 200), (200, 160, 40)]  # facing down, left, up, right


def png(width, height, palette, pixel):
	"""A paletted PNG; pixel(x, y) gives the palette index."""
	depth = 1 if len(palette) <= 2 else 2 if len(palette) <= 4 else 4 if len(palette) <= 16 else 8
	raw = bytearray()
	for y in range(height):
		raw.append(0)
		bits = 0
		nbits = 0
		for x in range(width):
			bits = bits << depth | pixel(x, y)
			nbits += depth
			if nbits == 8:
				raw.append(bits)
				bits = nbits = 0
		if nbits:
			raw.append(bits << (8 - nbits))

	def chunk(kind, data):
		return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
	return (b'\x89PNG\r\n\x1a\n'
			+ chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, depth, 3, 0, 0, 0))
			+ chunk(b'PLTE', bytes(c for rgb in palette for c in rgb))
			+ chunk(b'IDAT', zlib.compress(bytes(raw), 9))
			+ chunk(b'IEND', b''))


def flat(width, height, rgb):
	return png(width, height, [rgb], lambda x, y: 0)


def cells(cell_w, cell_h, colours, per_row, rows=1, margin=0):
	"""A sheet of flat cells, one colour each, row by row; margin pixels of white around each."""
	palette = [WHITE] + colours

	def pixel(x, y):
		cx, cy = x % cell_w, y % cell_h
		if margin and (cx < margin or cx >= cell_w - margin or cy < margin // 2 or cy >= cell_h - margin // 2):
			return 0
		return 1 + (y // cell_h * per_row + x // cell_w) % len(colours)
	return png(cell_w * per_row, cell_h * rows, palette, pixel)


# name -> (where: 'jar' or a pack folder, bytes)
ART = {
	'/tile.png': ('map1', cells(TILE, TILE, TILE_COLOURS, len(TILE_COLOURS))),
	'/fx.png': ('co', cells(16, 16, [(255, 120, 0), (255, 220, 0)], 2)),
	# actors: 3 walk frames x 4 facings of 16 x 16, one colour per facing
	'/rl.png': ('jar', cells(16, 16, [c for c in ACTOR_ROWS for _ in range(3)], 3, 4, margin=4)),
	'/backsay.png': ('jar', flat(240, 60, (20, 30, 80))),
	'/ad.i': ('jar', flat(8, 6, (228, 245, 160))),
	'/rf.i': ('jar', flat(32, 32, (255, 240, 200))),
	'/fightbg.png': ('jar', flat(240, 240, (40, 70, 40))),
	'/win.png': ('jar', flat(240, 320, (120, 20, 20))),
	'/fightback.png': ('jar', flat(240, 80, (30, 30, 60))),
	'/shangjiemian.png': ('jar', flat(240, 40, (30, 30, 60))),
	'/luopan.png': ('jar', flat(76, 76, (150, 120, 60))),
	'/fighthp.png': ('jar', flat(94, 7, (220, 40, 40))),
	'/fightmp.png': ('jar', flat(94, 7, (40, 80, 220))),
	'/fightFhp.png': ('jar', flat(94, 7, (220, 40, 40))),
	'/gong.png': ('jar', flat(12, 12, (230, 60, 60))),
	'/pao.png': ('jar', flat(12, 12, (60, 200, 230))),
	'/shang.png': ('jar', flat(12, 12, (230, 200, 60))),
	'/wu.png': ('jar', flat(12, 12, (60, 200, 60))),
	'/ji.png': ('jar', flat(12, 12, (200, 60, 230))),
	'/lvhunu.png': ('jar', flat(12, 12, (40, 180, 40))),
	'/qinghulu.png': ('jar', flat(12, 12, (40, 160, 200))),
	'/zihulu.png': ('jar', flat(12, 12, (150, 40, 200))),
	'/honghulu.png': ('jar', flat(12, 12, (220, 40, 40))),
	'/nanhulu.png': ('jar', flat(12, 12, (40, 40, 200))),
}


def text(path):
	"""The file as UTF-8 with a byte-order mark and CR LF line ends."""
	with open(path, encoding='utf-8-sig') as f:
		lines = f.read().splitlines()
	body = '\r\n'.join(lines).strip()
	if not body:
		raise SystemExit(path + ': empty text (decodeUtf8 cannot read it)')
	return b'\xef\xbb\xbf' + (body + '\r\n').encode('utf-8')


def compile_map(path):
	grid, legend = [], {}
	with open(path, encoding='utf-8-sig') as f:
		for line in f.read().splitlines():
			line = line.strip()
			if not line or line.startswith(';'):
				continue
			if '=' in line:
				letter, value = line.split('=', 1)
				script, tile = value.split(',')
				legend[letter.strip()] = (script.strip(), int(tile))
			else:
				grid.append(line)
	cols, rows = len(grid[0]), len(grid)
	if any(len(row) != cols for row in grid) or not (0 < cols < 128 and 0 < rows < 128):
		raise SystemExit(path + ': rows must be equally long, 1..127 tiles each way')
	out = bytearray(struct.pack('bbbb', cols, rows, TILE, TILE))
	scripts = []
	for r, row in enumerate(grid):
		for c, ch in enumerate(row):
			if ch == '#':
				ground = -WALL
			elif ch == '.':
				ground = GRASS
			else:
				script, ground = legend[ch]
				scripts.append((r * cols + c, script))
			out += struct.pack('bb', ground, 0)
	out.append(len(scripts))
	for index, script in scripts:
		name = script.encode('ascii')
		out += struct.pack('>HB', index, len(name)) + name
	return bytes(out)


def pack(entries):
	head = struct.pack('>i', len(entries))
	for name, data in entries:
		head += struct.pack('>i', len(name)) + name.encode('ascii') + struct.pack('>i', len(data))
	return head + b''.join(data for name, data in entries)


def write(name, data):
	with open(os.path.join(OUT, name.lstrip('/')), 'wb') as f:
		f.write(data)


def main():
	for folder in sorted(os.listdir(HERE)):
		src = os.path.join(HERE, folder)
		if not os.path.isdir(src):
			continue
		files = sorted(os.listdir(src), key=lambda n: (not n.endswith('.map'), n))
		entries = []
		for name in files:
			path = os.path.join(src, name)
			if name.endswith('.map'):
				entries.append(('/' + name, compile_map(path)))
			elif name.endswith(TEXT_TYPES):
				entries.append(('/' + name, text(path)))
		entries += [(name, data) for name, (where, data) in sorted(ART.items()) if where == folder]
		write(folder + '.pak', pack(entries))
	for name, (where, data) in ART.items():
		if where == 'jar':
			write(name, data)


if __name__ == '__main__':
	main()
