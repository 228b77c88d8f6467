import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources under OUT/res in the formats ResourceLoader reads: blank placeholder
 * images, a short MIDI tune, the binary tables (DrawData, OtherData, PersonData, MenuData, SpData),
 * the maps, and the string tables. Run by the build: java src/gen/ResGen.java target/classes
 */
public class ResGen {
	/**
	 * Set from the first argument before anything is written, and every file goes under it.
	 */
	static File out;

	// sceneMaps of ResourceLoader: map file, tileset, map height, map width per scene
	static final int[][] sceneMaps = {{0, 0, 14, 94}, {1, 1, 14, 98}, {2, 1, 14, 98}, {3, 2, 13, 13}, {4, 0, 14, 94}, {5, 1, 13, 21},
			{6, 3, 40, 22}, {7, 3, 40, 22}, {8, 3, 17, 98}, {9, 3, 17, 98}, {10, 2, 13, 13}, {11, 3, 40, 22}, {12, 3, 13, 21},
			{13, 3, 40, 22}, {14, 5, 40, 22}, {15, 5, 40, 22}, {16, 5, 14, 101}, {17, 5, 40, 22}, {18, 5, 14, 30}, {19, 2, 13, 13},
			{20, 5, 14, 101}, {21, 5, 13, 21}, {22, 5, 14, 101}, {23, 5, 14, 101}, {24, 5, 40, 22}, {25, 5, 40, 22}, {19, 2, 13, 13},
			{27, 6, 21, 94}, {28, 6, 17, 98}, {29, 6, 17, 98}, {30, 6, 22, 83}, {31, 6, 22, 123}, {32, 6, 13, 21}, {33, 4, 50, 28},
			{34, 4, 50, 28}, {35, 4, 17, 98}, {19, 2, 13, 13}, {37, 4, 17, 98}, {38, 4, 17, 98}, {39, 4, 13, 21}, {40, 5, 14, 121}};
	/**
	 * Must equal the number of rows in sceneMaps (41). Every per-scene section writes exactly this
	 * many flags and offsets.
	 */
	static final int SCENES = 41;

	public static void main(String[] args) throws Exception {
		// The build passes the class output folder as args[0]. Without it the run stops here.
		out = new File(args[0], "res");
		images();
		music();
		drawData();
		otherData();
		personData();
		menuData();
		spData();
		maps();
		strings();
	}

	// ---------------------------------------------------------------- binary helpers
	static class Out {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);

		/**
		 * Only the low 8 bits are kept, so -1 is written as 0xFF.
		 */
		void writeByte(int v) {
			try {
				out.writeByte(v);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Every count is one unsigned byte, so a table holds at most 255 rows or entries.
		 */
		void len(int n) {
			if (n > 255) {
				throw new IllegalArgumentException("a length is one unsigned byte: " + n);
			}
			writeByte(n);
		}

		/**
		 * Big-endian: 0x1234 is written as 0x12, 0x34, and -16 as 0xFF, 0xF0.
		 */
		void writeShort(int v) {
			writeByte(v >> 8);
			writeByte(v);
		}

		/**
		 * Four bytes, high half first, the same order DataOutputStream.writeInt uses.
		 */
		void writeInt(int v) {
			writeShort(v >> 16);
			writeShort(v);
		}

		/**
		 * A count byte, then each value as two bytes. Each nested level below repeats this with
		 * its own count.
		 */
		void shorts(int[] a) {
			len(a.length);
			for (int v : a) {
				writeShort(v);
			}
		}

		void shortMatrix(int[][] m) {
			len(m.length);
			for (int[] r : m) {
				shorts(r);
			}
		}

		void shortCube(int[][][] c) {
			len(c.length);
			for (int[][] m : c) {
				shortMatrix(m);
			}
		}

		void shortQuad(int[][][][] q) {
			len(q.length);
			for (int[][][] c : q) {
				shortCube(c);
			}
		}

		/**
		 * Each value is written as a single byte, so it must fit in -128..255.
		 */
		void byteMatrix(int[][] m) {
			len(m.length);
			for (int[] r : m) {
				len(r.length);
				for (int v : r) {
					writeByte(v);
				}
			}
		}

		void byteCube(int[][][] c) {
			len(c.length);
			for (int[][] m : c) {
				byteMatrix(m);
			}
		}

		void intMatrix(int[][] m) {
			len(m.length);
			for (int[] r : m) {
				len(r.length);
				for (int v : r) {
					writeInt(v);
				}
			}
		}

		/**
		 * A two-byte length, then modified UTF-8. A string over 65535 encoded bytes fails.
		 */
		void utf(String v) {
			try {
				out.writeUTF(v);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Returns a new array each call, so the current length can be read while writing goes on.
		 */
		byte[] get() {
			return bytes.toByteArray();
		}
	}

	/** A file of sections: one absolute int offset per section, then the sections in order. */
	static void sections(String name, List<Out> parts) throws IOException {
		Out f = new Out();
		// The header is one int per part, so the first part starts right after it. Three parts of
		// 10, 20 and 5 bytes get offsets 12, 22 and 42.
		int at = parts.size() * 4;
		for (Out p : parts) {
			f.writeInt(at);
			at += p.get().length;
		}
		for (Out p : parts) {
			// Parts are written in list order, the same order their offsets were counted in.
			f.out.write(p.get());
		}
		write(name, f.get());
	}

	interface Body {
		void write(Out o, int scene);
	}

	/** A per-scene section: scene count, a present flag and an offset per scene, then the bodies. */
	static Out perScene(boolean[] present, Body body) {
		Out bodies = new Out();
		int[] offsets = new int[SCENES];
		for (int s = 0; s < SCENES; s++) {
			// Offsets count from the start of the bodies, not from the start of the section. An
			// absent scene gets the offset of whatever follows it.
			offsets[s] = bodies.get().length;
			if (present[s]) {
				body.write(bodies, s);
			}
		}
		Out o = new Out();
		// The header is 1 count byte, 41 flags and 41 ints: 206 bytes before the first body.
		o.len(SCENES);
		for (int s = 0; s < SCENES; s++) {
			o.writeByte(present[s] ? 1 : 0);
		}
		for (int s = 0; s < SCENES; s++) {
			o.writeInt(offsets[s]);
		}
		try {
			o.out.write(bodies.get());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return o;
	}

	static void write(String name, byte[] data) throws IOException {
		File f = new File(out, name);
		// Creates folders such as data/ and menu/ on first use.
		f.getParentFile().mkdirs();
		try (FileOutputStream s = new FileOutputStream(f)) {
			s.write(data);
		}
	}

	static int[] row(int... v) {
		return v;
	}

	// ---------------------------------------------------------------- images
	static void png(String name, BufferedImage img) throws IOException {
		File f = new File(out, name);
		f.getParentFile().mkdirs();
		ImageIO.write(img, "png", f);
	}

	/** A flat image with a one-pixel outline. */
	static void plain(String name, int w, int h, int fill) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(fill));
		g.fillRect(0, 0, w, h);
		g.setColor(new Color(fill).brighter());
		// w - 1 and h - 1 keep the outline inside the image.
		g.drawRect(0, 0, w - 1, h - 1);
		g.dispose();
		png(name, img);
	}

	/** A strip of w x h cells, each an outlined block, for the sheets drawn cell by cell. */
	static void cells(String name, int w, int h, int across, int down, int fill) throws IOException {
		BufferedImage img = new BufferedImage(w * across, h * down, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		for (int i = 0; i < across * down; i++) {
			// Each cell raises the fill by 8 per channel so neighbours differ. Cell i sits at
			// column i % across, row i / across.
			g.setColor(new Color(fill + i * 0x080808));
			g.fillRect(i % across * w, i / across * h, w, h);
			g.setColor(Color.white);
			g.drawRect(i % across * w, i / across * h, w - 1, h - 1);
		}
		g.dispose();
		png(name, img);
	}

	/** An indexed-colour image (PLTE chunk) whose blocks use the given palette colours. */
	static void indexed(String name, int w, int h, int[] palette, int[][] blocks) throws IOException {
		// IndexColorModel takes separate red, green and blue arrays, and each cast keeps the low
		// byte of its channel.
		byte[] r = new byte[palette.length];
		byte[] gr = new byte[palette.length];
		byte[] b = new byte[palette.length];
		for (int i = 0; i < palette.length; i++) {
			r[i] = (byte) (palette[i] >> 16);
			gr[i] = (byte) (palette[i] >> 8);
			b[i] = (byte) palette[i];
		}
		// With 8 bits per pixel the palette can have up to 256 entries. Pixels no block covers
		// stay at index 0, the first palette colour.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, palette.length, r, gr, b));
		for (int[] k : blocks) {
			for (int y = k[1]; y < k[1] + k[3]; y++) {
				for (int x = k[0]; x < k[0] + k[2]; x++) {
					// Each block is x, y, width, height, colour index. Its border is always drawn
					// in palette index 1.
					boolean edge = x == k[0] || y == k[1] || x == k[0] + k[2] - 1 || y == k[1] + k[3] - 1;
					img.getRaster().setSample(x, y, 0, edge ? 1 : k[4]);
				}
			}
		}
		png(name, img);
	}

	// colours that revisePng remaps in act/4.png
	static final int[] REVISE = {13111296, 10549496, 53496, 39160, 214523939 & 0xffffff, 10592673, 16302208, 16316592, 13662288, 13676624, 540,
			16773632, 10502410, 16261120, 11080197, 16302224, 7196662, 4503525, 1340313, 7685655, 13654016};
	// the body colours of act/1-3.png and their hit-flash replacement (PersonData flashColors)
	static final int[] BODY = {0x3070c0, 0xc03030, 0x30a040};
	static final int FLASH = 0xffffff;

	// object sprite sets: width, height, x and y of the drawn box relative to the sprite's position
	static final int OBJECT_SETS = 32;
	static int[][] objectBox = new int[OBJECT_SETS][];
	static int[] objectSheetX = new int[OBJECT_SETS];

	static {
		for (int s = 0; s < OBJECT_SETS; s++) {
			// The default box is 24 square, centred on x, with its bottom on y.
			objectBox[s] = row(24, 24, -12, -24);
		}
		objectBox[1] = row(32, 15, -16, 0); // platform, spriteTable rows 0 and 4
		objectBox[2] = row(32, 8, -16, 0);
		objectBox[3] = row(16, 24, -8, -24); // switch
		objectBox[4] = row(48, 49, -24, -49); // ball
		objectBox[5] = objectBox[6] = objectBox[8] = objectBox[28] = row(8, 8, -4, -4); // bullets
		objectBox[9] = objectBox[30] = row(16, 24, -8, -24); // levers
		objectBox[10] = objectBox[11] = row(24, 72, 0, 0); // gates
		objectBox[12] = row(24, 8, -12, -8); // pressure box
		objectBox[13] = row(24, 72, 0, 0); // door
		objectBox[14] = row(24, 16, 0, 0); // conveyor segment
		objectBox[16] = row(24, 48, 0, 0); // trap
		objectBox[18] = row(32, 13, -16, 0);
		objectBox[20] = row(32, 16, -16, 0);
		objectBox[22] = row(9, 19, -4, -19); // key
		objectBox[23] = row(16, 16, -8, -16);
		objectBox[31] = row(20, 19, -10, -21); // drop box
		// Each set holds two pieces side by side, so the next set starts two widths further on:
		// set 0 at 0, set 1 at 48, set 2 at 112.
		int x = 0;
		for (int s = 0; s < OBJECT_SETS; s++) {
			objectSheetX[s] = x;
			x += objectBox[s][0] * 2;
		}
	}

	static void images() throws IOException {
		plain("logo.png", 160, 80, 0x203060);
		plain("menu/BG0.png", 480, 320, 0x101830);
		plain("menu/BG1.png", 200, 70, 0x604020);
		plain("menu/BG2.png", 145, 67, 0x406040);
		cells("menu/BG3.png", 15, 13, 5, 1, 0x808000);
		cells("menu/BG4.png", 72, 18, 6, 2, 0x304070);
		plain("status.png", 80, 14, 0x202020);
		for (int i = 0; i <= 10; i++) {
			// t8 is the one large panel at 276 x 90. The others are 120 x 24.
			plain("t" + i + ".png", i == 8 ? 276 : 120, i == 8 ? 90 : 24, 0x302818);
		}
		cells("goods.png", 18, 18, 9, 5, 0x806020);
		plain("gamemenu/gm1.png", 240, 320, 0x182838);
		plain("gamemenu/gm2.png", 220, 190, 0x284828);
		cells("gamemenu/gm3.png", 5, 7, 10, 1, 0x505050);
		plain("gamemenu/gm4.png", 196, 196, 0x303030);
		cells("gamemenu/gm5.png", 15, 15, 3, 1, 0x900000);
		cells("gamemenu/gm6.png", 18, 11, 5, 1, 0x909000);
		plain("gamemenu/gm7.png", 16, 16, 0xa0a000);
		plain("gamemenu/gm8.png", 204, 30, 0x202840);
		cells("gamemenu/gm9.png", 52, 30, 4, 1, 0x304060);
		cells("gamemenu/gm10.png", 50, 30, 4, 1, 0x406030);
		plain("s1.png", 116, 178, 0x302010);
		plain("s2.png", 120, 29, 0x302010);
		// One sheet for each tileset id 0-6 used in sceneMaps.
		for (int t = 0; t <= 6; t++) {
			// tileset: cell 1 sky, cell 2 ground, cell 3 ledge
			BufferedImage img = new BufferedImage(72, 24, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(new Color(0x101838 + t * 0x040404));
			g.fillRect(0, 0, 24, 24);
			// Cells 1 and 3 share the sky colour. Cell 3 then gets an 8-pixel top strip as its
			// ledge.
			g.fillRect(48, 0, 24, 24);
			g.setColor(new Color(0x705030));
			g.fillRect(24, 0, 24, 24);
			g.setColor(new Color(0x907050));
			g.fillRect(48, 0, 24, 8);
			g.setColor(Color.black);
			g.drawRect(24, 0, 23, 23);
			g.dispose();
			png(t + ".png", img);
		}
		// actor sheets: act/0 the player, 1-3 the enemies of modes 2, 1 and 3; act/9 an extra sheet
		for (int a = 0; a <= 3; a++) {
			// 176 pixels hold the five pieces (widths 32+32+32+48+32) at the x positions that
			// drawData lists as pieces.
			int body = a == 0 ? 0xd0a040 : BODY[a - 1];
			// Palette index 2 is the body colour. For act/1-3 it must stay equal to BODY so that
			// the flashColors rows match it.
			indexed("act/" + a + ".png", 176, 40, row(0, 0xffffff, body, 0x202020), new int[][] {{0, 0, 32, 40, 2}, {32, 0, 32, 40, 2},
					{64, 0, 32, 24, 2}, {96, 0, 48, 40, 2}, {144, 0, 32, 40, 3}});
		}
		indexed("act/9.png", 24, 24, row(0, 0xffffff, 0x808080), new int[][] {{0, 0, 24, 24, 2}});
		// act/4: every object sprite set, two pieces side by side, in the colours revisePng remaps
		int[] palette = new int[REVISE.length + 2];
		// Index 0 stays black as the background, index 1 is the outline, and index 2 onward are
		// the REVISE colours.
		palette[1] = 0xffffff;
		System.arraycopy(REVISE, 0, palette, 2, REVISE.length);
		List<int[]> blocks = new ArrayList<int[]>();
		int height = 0;
		for (int s = 0; s < OBJECT_SETS; s++) {
			int[] box = objectBox[s];
			blocks.add(row(objectSheetX[s], 0, box[0], box[1], 2 + s % REVISE.length));
			// The +7 shift gives the second piece a different colour from the first, because 7 is
			// not a multiple of the 21 entries.
			blocks.add(row(objectSheetX[s] + box[0], 0, box[0], box[1], 2 + (s + 7) % REVISE.length));
			// Twice the tallest box: the ball's 49 makes 98.
			height = Math.max(height, box[1] * 2);
		}
		// The width ends after the last set's two pieces.
		indexed("act/4.png", objectSheetX[OBJECT_SETS - 1] + objectBox[OBJECT_SETS - 1][0] * 2, height, palette, blocks.toArray(new int[0][]));
	}

	static void music() throws IOException {
		Out t = new Out();
		int[] notes = {60, 64, 67, 72, 67, 64};
		// Delta 0, then a program change on channel 0 to program 0.
		t.writeByte(0); t.writeByte(0xc0); t.writeByte(0); // program
		for (int n : notes) {
			// Note on at velocity 90, then note off 0x60 = 96 ticks later, one quarter note. Every
			// delta is below 128, so it fits in one variable-length byte.
			t.writeByte(0); t.writeByte(0x90); t.writeByte(n); t.writeByte(90);
			t.writeByte(0x60); t.writeByte(0x80); t.writeByte(n); t.writeByte(0);
		}
		// The end-of-track meta event.
		t.writeByte(0); t.writeByte(0xff); t.writeByte(0x2f); t.writeByte(0);
		Out m = new Out();
		for (char c : "MThd".toCharArray()) {
			m.writeByte(c);
		}
		// Header length 6, format 0, one track, 96 ticks per quarter note.
		m.writeInt(6); m.writeShort(0); m.writeShort(1); m.writeShort(96);
		for (char c : "MTrk".toCharArray()) {
			m.writeByte(c);
		}
		// The track is built first so its byte length is known for this field.
		m.writeInt(t.get().length);
		m.out.write(t.get());
		write("music.mid", m.get());
	}

	// ---------------------------------------------------------------- DrawData
	static final int ACTOR_SETS = 4;
	static final int SHAPES = 15;
	// frames of each shape: 0 stand, 1 step, 2 low, 3 strike, 4 hurt
	static final int[][] SHAPE_FRAMES = {{0, 0}, {0, 1, 0, 1}, {2, 2}, {0, 0}, {1, 1, 1, 1}, {1, 1, 1, 1}, {0, 1, 0, 1}, {2, 2, 2, 2}, {3, 3, 3, 3},
			{3, 3, 3, 3}, {3, 3, 3, 3}, {4, 4, 4, 4}, {0, 4, 0, 4, 0, 4}, {3, 3, 3, 3}, {2, 2, 2, 2, 2, 2}};

	static void drawData() throws IOException {
		int anims = 8;
		int[][][] masks = new int[OBJECT_SETS][anims][];
		int[][][] frames = new int[OBJECT_SETS][anims][];
		int[][][] offsets = new int[OBJECT_SETS][][];
		int[][] kinds = new int[OBJECT_SETS][anims * 2];
		int[][] indices = new int[OBJECT_SETS][anims * 2];
		for (int s = 0; s < OBJECT_SETS; s++) {
			int[] box = objectBox[s];
			// The two pieces sit where images() drew this set in act/4.
			offsets[s] = new int[][] {{objectSheetX[s], 0, box[0], box[1]}, {objectSheetX[s] + box[0], 0, box[0], box[1]}};
			for (int a = 0; a < anims; a++) {
				masks[s][a] = row(a, a, a, a);
				frames[s][a] = row(4, 1 + a % 2, box[2], box[3]);
				// Box x and y can be negative, so they go in shorts (boxOffsets). Width and height
				// fit in the byte rows of boxSizes.
				kinds[s][a * 2] = box[2];
				kinds[s][a * 2 + 1] = box[3];
				indices[s][a * 2] = box[0];
				indices[s][a * 2 + 1] = box[1];
			}
		}
		int[][][] shapes = new int[ACTOR_SETS][SHAPES][];
		int[][][] layers = new int[ACTOR_SETS][5][];
		int[][][] pieces = new int[ACTOR_SETS][][];
		int[][] orders = new int[ACTOR_SETS][SHAPES * 2];
		int[][] extras = new int[ACTOR_SETS][SHAPES * 2];
		int[][] flags = new int[ACTOR_SETS][SHAPES];
		int[][][] animations = new int[ACTOR_SETS][][];
		int[][][] palettes = new int[ACTOR_SETS][][];
		for (int a = 0; a < ACTOR_SETS; a++) {
			pieces[a] = new int[][] {{0, 0, 32, 40}, {32, 0, 32, 40}, {64, 0, 32, 24}, {96, 0, 48, 40}, {144, 0, 32, 40}};
			for (int f = 0; f < 5; f++) {
				// Each piece is drawn 16 to the left of x with its bottom on y.
				layers[a][f] = row(a, f + 1, -16, -pieces[a][f][3]);
			}
			// a box 32 wide around x: wider than the 15 pixels a ball keeps a walker off, so walking into
			// a ball reaches its push sensor
			for (int c = 0; c < SHAPES; c++) {
				shapes[a][c] = SHAPE_FRAMES[c];
				orders[a][c * 2] = -16;
				extras[a][c * 2] = 32;
				// Shapes 2 and 7 use the 24-high low frame, and the rest the 40-high frames.
				extras[a][c * 2 + 1] = c == 2 || c == 7 ? 24 : 40;
				// -1 leaves the shape without an attack box. The entries set to 0 below turn one
				// on.
				flags[a][c] = -1;
			}
			// the attack box is live on the second frame of a swing only, so one blow hits once
			animations[a] = new int[][] {{-1, 0, -1, -1, -1, -1, -1, -1}};
			palettes[a] = new int[][] {{8, -36, 28, 30}};
		}
		// attack boxes: the player's strikes 8-10; the mode-2 enemy's 1, 8 and 9; the boss's 9
		flags[0][8] = flags[0][9] = flags[0][10] = 0;
		flags[1][1] = flags[1][8] = flags[1][9] = 0;
		flags[2][9] = 0;
		List<Out> parts = new ArrayList<Out>();
		// Thirteen sections, whose order must match the reading order noted on each line.
		for (int i = 0; i < 13; i++) {
			parts.add(new Out());
		}
		parts.get(0).shortCube(frames); // drawFrames
		parts.get(1).shortCube(offsets); // drawOffsets
		parts.get(2).shortCube(layers); // drawLayers
		parts.get(3).shortCube(pieces); // drawPieces
		parts.get(4).byteCube(masks); // drawMasks
		parts.get(5).shortMatrix(kinds); // boxOffsets
		parts.get(6).byteMatrix(indices); // boxSizes
		parts.get(7).byteMatrix(orders); // drawOrders
		parts.get(8).byteCube(shapes); // drawShapes
		parts.get(9).byteCube(animations); // drawAnimations
		parts.get(10).byteMatrix(extras); // drawExtras
		parts.get(11).byteMatrix(flags); // drawFlags
		parts.get(12).byteCube(palettes); // drawPalettes
		sections("DrawData", parts);
	}

	// ---------------------------------------------------------------- the world
	static int floorY(int scene) {
		// The top of the two ground rows: a 14-row map gives (14 - 2) * 24 = 288.
		return (sceneMaps[scene][2] - 2) * 24;
	}

	static int widthPx(int scene) {
		// 94 columns give 2256 pixels.
		return sceneMaps[scene][3] * 24;
	}

	/** The object tables of one scene, named as ResourceLoader names its SpData sections. */
	static class Scene {
		List<int[]> positions = new ArrayList<int[]>(); // switches
		List<int[]> sizes = new ArrayList<int[]>(); // pressure boxes
		List<int[]> timers = new ArrayList<int[]>(); // damage zones
		List<int[]> owners = new ArrayList<int[]>(); // levers
		List<int[]> states = new ArrayList<int[]>(); // key pickups
		List<int[]> links = new ArrayList<int[]>(); // drop boxes
		List<int[]> targets = new ArrayList<int[]>(); // gates
		List<int[]> scripts = new ArrayList<int[]>(); // traps
		List<int[]> params = new ArrayList<int[]>(); // doors
		List<int[]> meta = new ArrayList<int[]>(); // moving platforms
		List<int[]> events = new ArrayList<int[]>(); // conveyors
		List<int[]> belts = new ArrayList<int[]>(); // conveyor segment points
		List<int[]> ranges = new ArrayList<int[]>(); // balls
		List<int[]> counts = new ArrayList<int[]>(); // exits
		List<int[]> flags = new ArrayList<int[]>(); // mode-2 enemies
		List<int[][]> sprites = new ArrayList<int[][]>(); // their routes
		List<int[]> types = new ArrayList<int[]>(); // entry points
		List<Integer> costs = new ArrayList<Integer>(); // slopes
	}

	static Scene[] world = new Scene[SCENES];

	static void buildWorld() {
		for (int s = 0; s < SCENES; s++) {
			Scene w = world[s] = new Scene();
			int f = floorY(s);
			int width = widthPx(s);
			// Entry 0 is at the left end and entry 1 at the right end. Exits going back carry 1
			// and exits going on carry 0 as their last value.
			w.types.add(row(100, f, 1));
			w.types.add(row(width - 100, f, 0));
			if (s == 40) {
				w.counts.add(row(-100, -100, 1, 1, 0, 0)); // the opening leaves by its script
				continue;
			}
			if (s >= 2) {
				// Three tiles (72 px) high, just inside the left wall column. Scenes 0 and 1 get
				// no way back.
				w.counts.add(row(24, f - 72, 12, 72, s - 1, 1));
			}
			// Scene 39 gets no exit onward.
			if (s <= 38) {
				w.counts.add(row(width - 36, f - 72, 12, 72, s + 1, 0));
			}
		}
		int f = floorY(1);
		// scene 1: a key that unlocks the gate in front of the chest
		world[1].states.add(row(1900, f));
		world[1].targets.add(row(1500, f - 72, 24, 72, 11, 120, 72, -1, 1));
		// scene 2: two walkers, two drop boxes, a switch and its gate, a damage zone, a lever and a trap
		f = floorY(2);
		world[2].links.add(row(300, f, 0, 1, 0));
		world[2].links.add(row(400, f, 0, 1, 1));
		enemy(world[2], 600, f, 0);
		enemy(world[2], 1000, f, 1);
		world[2].positions.add(row(1300, f, 0, 0, 1));
		world[2].targets.add(row(1400, f - 72, 24, 72, 11, 0, 0, -1, 0));
		world[2].timers.add(row(1600, f - 48, 48, 48, 0));
		world[2].owners.add(row(0, 0, 1700, f));
		world[2].scripts.add(row(1800, f - 48, 24, 48, 16, 0, 5, 0));
		// scene 4: pressure boxes and doors, a ball, platforms, a conveyor and a slope
		f = floorY(4);
		world[4].sizes.add(row(300, f, 0, 0, 2));
		world[4].params.add(row(400, f - 72, 24, 72));
		world[4].ranges.add(row(600, f - 100));
		world[4].sizes.add(row(680, f, 0, 1, -1));
		world[4].params.add(row(800, f - 72, 24, 72));
		world[4].meta.add(row(0, 2, 0, 1100, f - 100, 1, 0, 0, 80, 40));
		world[4].meta.add(row(0, 3, 0, 1300, f - 60, 2, 0, 0, 1300, f - 60, 1450, f - 60));
		world[4].meta.add(row(4, 10, 0, 1550, f - 50, 0, 0, 0));
		world[4].events.add(row(1650, f - 1, 96, 16, 1, 2, 10, 5, 5, 20));
		world[4].belts.add(row(1650, f - 1, 1674, f - 1, 1698, f - 1, 1722, f - 1));
		for (int v : row(1850, f - 48, 48, 0)) {
			world[4].costs.add(v);
		}
		// more walkers along the way
		enemy(world[8], 800, floorY(8), 0);
		enemy(world[13], 300, floorY(13), 1);
	}

	static void enemy(Scene w, int x, int y, int formation) {
		w.flags.add(row(x, y, 100, 0, formation, 0, 0));
		// The route points lie 100 pixels either side of the start x.
		w.sprites.add(new int[][] {{3, x - 100}, {100, 20}, {3, x + 100}, {100, 20}});
	}

	static void spData() throws IOException {
		buildWorld();
		List<Out> parts = new ArrayList<Out>();
		parts.add(matrices(0));
		parts.add(matrices(1));
		parts.add(matrices(2));
		boolean[] has = new boolean[SCENES];
		for (int s = 0; s < SCENES; s++) {
			// Routes take section 3, so for t >= 3 table t lands in section t + 1.
			has[s] = !world[s].sprites.isEmpty();
		}
		parts.add(perScene(has, new Body() {
			public void write(Out o, int s) {
				o.shortCube(world[s].sprites.toArray(new int[0][][]));
			}
		}));
		for (int t = 3; t <= 15; t++) {
			parts.add(matrices(t));
		}
		for (int s = 0; s < SCENES; s++) {
			has[s] = !world[s].costs.isEmpty();
		}
		parts.add(perScene(has, new Body() {
			public void write(Out o, int s) {
				int[] v = new int[world[s].costs.size()];
				for (int i = 0; i < v.length; i++) {
					v[i] = world[s].costs.get(i);
				}
				// One short list per scene, such as scene 4's 1850, f - 48, 48, 0.
				o.shorts(v);
			}
		}));
		// Eighteen sections: tables 0-2, routes, tables 3-15, slopes.
		sections("SpData", parts);
	}

	/** The t-th short matrix section, in ResourceLoader.loadObjectData's order. */
	static Out matrices(final int t) {
		boolean[] has = new boolean[SCENES];
		for (int s = 0; s < SCENES; s++) {
			// A scene with an empty list gets flag 0 and no body.
			has[s] = !table(world[s], t).isEmpty();
		}
		return perScene(has, new Body() {
			public void write(Out o, int s) {
				o.shortMatrix(table(world[s], t).toArray(new int[0][]));
			}
		});
	}

	static List<int[]> table(Scene w, int t) {
		// The position in this array is the table number t, so reordering it moves data into
		// another section. sprites and costs are written separately in spData.
		List<?>[] order = {w.positions, w.sizes, w.timers, w.owners, w.states, w.links, w.targets, w.scripts, w.params, w.meta, w.events, w.ranges,
				w.counts, w.flags, w.types, w.belts};
		@SuppressWarnings("unchecked")
		List<int[]> l = (List<int[]>) order[t];
		return l;
	}

	static void maps() throws IOException {
		for (int s = 0; s < SCENES; s++) {
			int h = sceneMaps[s][2];
			int w = sceneMaps[s][3];
			byte[] tiles = new byte[h * w];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// The bottom two rows and both edge columns are ground (2), and the rest is
					// air (1).
					boolean ground = y >= h - 2 || x == 0 || x == w - 1;
					tiles[y * w + x] = (byte) (ground ? 2 : 1);
				}
			}
			// Only maps wider than 30 columns and not on tileset 2 get the ledge: four tiles at
			// row h - 5.
			if (sceneMaps[s][1] != 2 && w > 30) {
				// a ledge to jump onto, one-way from below
				for (int x = 12; x < 16; x++) {
					tiles[(h - 5) * w + x] = 3;
				}
			}
			Out o = new Out();
			// Layout: tile count, the tiles row by row (index y * w + x), then the tile tables.
			o.writeInt(tiles.length);
			o.out.write(tiles);
			o.writeInt(0); // tilePairs: no paired foreground tiles
			// tileData: per tile value, its tileset cell and its attribute (1 air, -2 wall and floor, 2 ledge)
			int[] tileData = {1, 1, 2, -2, 3, 2};
			o.writeInt(tileData.length);
			for (int v : tileData) {
				o.writeByte(v);
			}
			int[] tileIndex = {0, 1, 2, 3};
			o.writeInt(tileIndex.length);
			for (int v : tileIndex) {
				o.writeByte(v);
			}
			// Scenes 19, 26 and 36 all name map 19, so that file is written three times with the
			// same bytes.
			write("data/newbig" + sceneMaps[s][0] + ".bin", o.get());
		}
	}

	// ---------------------------------------------------------------- OtherData
	static void otherData() throws IOException {
		List<Out> parts = new ArrayList<Out>();
		Out camera = new Out();
		// switch ids 1 and 2: pan the camera right for 20 ticks
		camera.shortMatrix(new int[][] {{1, 4, -1, 1, 20}, {2, 4, -1, 1, 20}});
		parts.add(camera);
		int[][] markers = new int[SCENES][];
		for (int s = 0; s < SCENES; s++) {
			// Eight markers per row, 22 apart, with rows 30 apart: scene 9 sits at 32, 50.
			markers[s] = row(10 + s % 8 * 22, 20 + s / 8 * 30, 16, 16);
		}
		Out map = new Out();
		map.shortMatrix(markers);
		parts.add(map);
		// item placements: type (0 chest, 1 sign, 2 shop), scene, x, y, animation, level
		Out attrs = new Out();
		attrs.shortMatrix(new int[][] {{0, 1, 1200, floorY(1), 0, 0}, {1, 2, 150, floorY(2), 3, 0}, {2, 3, 156, floorY(3), 0, 0},
				{2, 10, 156, floorY(10), 0, 0}, {1, 6, 200, floorY(6), 4, -1}, {1, 7, 200, floorY(7), 5, -1}, {1, 8, 200, floorY(8), 3, -1},
				{0, 9, 400, floorY(9), 0, 1}, {2, 19, 156, floorY(19), 0, 0}, {2, 26, 156, floorY(26), 0, 0}});
		parts.add(attrs);
		// message chains (string lines): chests 0-3 opened (0-3), combo checks (8-11), combos found (4-7); signs (12-14)
		Out chains = new Out();
		// Values index the lines of the string file: 21 and 22 are the two chest lines.
		chains.byteMatrix(new int[][] {{21, 22}, {21}, {21}, {21}, {25}, {25}, {25}, {25}, {24}, {24}, {24}, {24}, {28, 29}, {30}, {31}});
		parts.add(chains);
		sections("OtherData", parts);
	}

	// ---------------------------------------------------------------- PersonData
	static void personData() throws IOException {
		List<Out> parts = new ArrayList<Out>();
		// (13 - 2) * 24 = 264, the floor of the 13-row boss maps 5, 12, 21, 32 and 39.
		int f = 264; // the boss rooms are 13 rows high
		// boss scripts: 0 stand (each script starts with a command, so the actor has a draw sequence), 51 face
		// the player, 55 shoot while waiting, 100 wait, 1 charge to x, 50 three-way shot
		int[][][] bossScripts = new int[8][][];
		bossScripts[0] = new int[][] {{0}, {51}, {55, 10}, {100, 25}, {1, 150}, {51}, {50, 6}, {100, 25}, {1, 360}};
		for (int s = 1; s < 8; s++) {
			bossScripts[s] = new int[][] {{0}, {100, 30}};
		}
		// player scripts, by action code
		int[][][] playerScripts = new int[16][][];
		for (int s = 0; s < 16; s++) {
			playerScripts[s] = new int[][] {{100, 2}};
		}
		// 0: the key tutorial, lines 1-6 each wait for their key
		playerScripts[0] = new int[][] {{100, 5}, {-2}, {-3}, {-4}, {-5}, {-6}, {-7}, {100, 5}};
		// 1: the opening; at step 28 the hidden actor shows, at step 36 the hero vanishes
		int[][] opening = new int[38][];
		opening[0] = row(101, 1);
		// A step {-k} shows line k - 1 of the string file, so -8 shows "Hero:The moon is rising".
		opening[1] = row(-8);
		opening[2] = row(1, 400);
		opening[3] = row(-9);
		for (int i = 4; i < 28; i++) {
			opening[i] = row(100, 2);
		}
		opening[28] = row(100, 10);
		opening[29] = row(-10);
		opening[30] = row(101, 1);
		opening[31] = row(100, 10);
		opening[32] = row(-11);
		opening[33] = row(100, 5);
		opening[34] = row(100, 5);
		opening[35] = row(11);
		opening[36] = row(100, 30);
		opening[37] = row(-12);
		playerScripts[1] = opening;
		// a script's first step is never a line: handleAction(4) sets phase 4 after it and would hide it
		playerScripts[2] = new int[][] {{100, 2}, {-13}, {100, 5}};
		playerScripts[3] = new int[][] {{100, 2}, {-14}, {100, 5}};
		playerScripts[5] = new int[][] {{100, 2}, {-15}, {100, 5}};
		playerScripts[7] = new int[][] {{100, 2}, {-16}};
		playerScripts[9] = new int[][] {{100, 2}, {-17}, {14}};
		playerScripts[11] = new int[][] {{100, 2}, {-18}, {100, 10}};
		playerScripts[12] = new int[][] {{100, 2}, {-19}};
		playerScripts[13] = new int[][] {{100, 2}, {-20}};
		playerScripts[15] = new int[][] {{100, 2}, {-21}, {100, 5}};
		// mode-2 routines by variant: 0 rest, 1 rest, 2 strike while the player is close
		int[][][][] paths = {{{{100, 15}}, {{100, 10}}, {{9}, {100, 10}}}};
		// mode-3 routines: 0 hover, 1 rise, 2 swoop along the angle taken at the top of the rise until off screen
		int[][][][] steps = {{{{0}, {100, 10}}, {{2, floorY(17) - 50}}, {{3}, {5}, {100, 40}}}};
		parts.add(cube(bossScripts)); // personFrames
		Out recolour = new Out();
		// Each body colour of act/1-3 is followed by its flash colour. Ints hold the 24-bit
		// values.
		recolour.intMatrix(new int[][] {{BODY[0]}, {FLASH}, {BODY[1]}, {FLASH}, {BODY[2]}, {FLASH}});
		parts.add(recolour); // flashColors
		parts.add(cube(playerScripts)); // personSprites
		Out p = new Out();
		p.shortQuad(paths);
		parts.add(p); // personPaths
		p = new Out();
		p.shortQuad(steps);
		parts.add(p); // personSteps
		p = new Out();
		// mode-3 actors: x, y, lane, health, -, exp, scene, variant
		p.shortMatrix(new int[][] {{300, floorY(17), 0, 30, 0, 40, 17, 0}});
		parts.add(p); // personTable1
		p = new Out();
		// mode-1 actors: x, y, script, health, armour, slot, scene, action on entering
		p.shortMatrix(new int[][] {{360, f, 0, 60, 2, 0, 5, 2}, {360, f, 0, 60, 2, 1, 12, 2}, {360, f, 0, 60, 2, 2, 21, 5}, {360, f, 0, 80, 2, 3, 32, 2},
				{360, f, 0, 100, 2, 4, 39, 2}, {470, floorY(40), 5, 999, 0, 0, 40, 1}});
		parts.add(p); // personTable2
		int[][] kinds = new int[6][13];
		for (int[] k : kinds) {
			for (int c = 0; c < 13; c++) {
				k[c] = c;
			}
		}
		p = new Out();
		p.byteMatrix(kinds);
		parts.add(p); // personKinds
		p = new Out();
		// items: category (0 potion, 1 spell, 2 weapon, 3 armour, 4 other), price, hp % or bonus % or spell cost, mp % or spell power
		int[][] items = new int[44][];
		for (int i = 0; i < items.length; i++) {
			// There are 44 rows to match the 44 item names in the string tables.
			items[i] = row(4, 10 + i, 0, 0);
		}
		items[0] = row(0, 20, 30, 0);
		items[1] = row(0, 30, 0, 30);
		items[2] = row(0, 60, 50, 50);
		for (int i = 3; i <= 5; i++) {
			// Weapons 3-5 cost 110, 120 and 130 and add 10, 20 and 30. Armour 6-8 costs 120, 130
			// and 140.
			items[i] = row(2, 80 + i * 10, 10 * (i - 2), 0);
		}
		for (int i = 6; i <= 8; i++) {
			items[i] = row(3, 60 + i * 10, 10 * (i - 5), 0);
		}
		for (int i = 9; i <= 11; i++) {
			items[i] = row(1, 150, 5, 20);
		}
		p.shortMatrix(items);
		parts.add(p); // personTable3
		p = new Out();
		p.byteMatrix(new int[][] {{0, 1}});
		parts.add(p); // personBytes
		p = new Out();
		// mode-2 reward rows: drop list, exp, gold
		p.shortMatrix(new int[][] {{0, 40, 15}});
		parts.add(p); // personTable4
		sections("PersonData", parts);
	}

	static Out cube(int[][][] c) {
		Out o = new Out();
		o.shortCube(c);
		return o;
	}

	// ---------------------------------------------------------------- MenuData
	static void menuData() throws IOException {
		List<Out> parts = new ArrayList<Out>();
		Out o = new Out();
		// layouts 0 (whole screen), 1 (system), 2 (quests), 3 (status): image, piece, x, y
		o.shortMatrix(new int[][] {{0, 1, 0, 0}, {0, 2, 0, 0}, {0, 3, 0, 0}, {0, 4, 0, 0}});
		parts.add(o);
		o = new Out();
		o.shortMatrix(new int[][] {{0, 0, 240, 320}, {0, 0, 150, 180}, {0, 0, 180, 200}, {0, 0, 220, 280}});
		parts.add(o);
		o = new Out();
		o.shortMatrix(new int[][] {{0, 1, 0, 0}});
		parts.add(o);
		o = new Out();
		o.shortMatrix(new int[][] {{0, 0, 23, 59}});
		parts.add(o);
		sections("MenuData", parts);
	}

	// ---------------------------------------------------------------- strings
	static final int[] stringTableOffsets = {0, 746, 1561, 2088, 2717};

	static void strings() throws IOException {
		String[] itemNames = {"Map", "Status", "Quests", "System", "Save", "Music", "Help", "Title", "Level", "HP", "MP", "Attack", "Defence",
				"Agility", "The castle falls", "The End", "You escaped", "Paused", "Resume", "Quit", "* Skip", "Buy", "Cancel", "Sell",
				"Bag full", "Too little gold", "Gold", "Price", "Cancel", "Item", "Slot", "Saved", "Music on", "Music off", "No saved game",
				"Play music?", "Yes", "No", "Locked", "Key", "Door", "Box", "Gate", "Chest"};
		String[] items = new String[44];
		String[] named = {"Small potion", "Mana potion", "Elixir", "Short sword", "Long sword", "Great sword", "Leather", "Mail", "Plate",
				"Fire spell", "Ice spell", "Bolt spell"};
		for (int i = 0; i < items.length; i++) {
			items[i] = i < named.length ? named[i] : "Relic " + i;
		}
		String[] quests = {"Relics:Bring three relics", "Signs:Read the signs", "Tower:Climb the tower", "Gate:Open the gate",
				"Journey:Find the castle", "Leap:Learn to leap", "Push:Learn to push", "Depths:Go deeper", "Castle:Enter the castle"};
		String[] help = {"2 4 6 8 move", "5 attacks", "0 # * cast", "left soft key: menu", "right soft key: back"};
		String[] about = {"act_02", "A phone action game", "240 x 320"};
		Out o = new Out();
		String[][] tables = {itemNames, items, quests, help, about};
		for (int t = 0; t < tables.length; t++) {
			// Each table starts at a fixed byte offset. If the previous table runs past that
			// offset, the build stops instead of shifting the rest.
			if (o.get().length > stringTableOffsets[t]) {
				throw new IllegalStateException("string table " + (t - 1) + " passes the next offset");
			}
			// Zero bytes pad up to the offset.
			while (o.get().length < stringTableOffsets[t]) {
				o.writeByte(0);
			}
			// The count as a short, then each string as writeUTF output.
			o.writeShort(tables[t].length);
			for (String s : tables[t]) {
				o.utf(s);
			}
		}
		write("StringData", o.get());
		String[] lines = {"Guide:Welcome", "Guide:Press 5 to strike", "Guide:Press 2 to jump", "Guide:Press 8 to crouch",
				"Guide:Press 8 again", "Guide:Press 0 to cast", "Guide:The left soft key opens the menu", "Hero:The moon is rising",
				"Hero:I must reach the castle before the night takes the whole land and every light in it",
				"Shadow:You are too late", "Hero:Who are you", "Shadow:Come with me", "Keeper:Turn back",
				"Hero:Something falls", "Hero:The way opens", "Hero:Deeper still", "Hero:I leave this land", "Hero:The night is over",
				"Hero:I can leap higher", "Hero:I can push stones", "Merchant:Welcome in", "Hero:A chest", "Hero:Something inside",
				"Hero:It is empty", "Hero:Not yet", "Hero:The relics shine", "Hero:Nothing happens", "Hero:Still locked",
				"Sign:Beware the gate", "Sign:Keys open gates", "Sign:The tower is east", "Sign:The castle is near"};
		o = new Out();
		// Line k here is what a script step -(k + 1) or a message chain value k shows.
		o.writeShort(lines.length);
		for (String s : lines) {
			o.utf(s);
		}
		write("string", o.get());
	}
}
