/*
 * Reads the three text descriptions in the input folder and writes the game's binary resources
 * under the output folder. main sets the two folders, then runs the packs, sprites and maps passes
 * in turn, each reading its own file. All three passes read their file through lines, which drops
 * comments and splits tokens, and save through write. Packs and sprite images go through
 * writePack's shifted format, while sprite frame data and maps are written as plain binary.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Build tool, not part of the game: writes the game's resources from the readable sources in this
 * folder. Run as: java res/Packer.java res target/classes
 *
 * packs.txt: "pack <path>" then its entries, one a line: "image <w> <h> <RRGGBB>" (a blank PNG),
 * "text <file in text/>" (UTF-8) or "midi <notes>" (a MIDI track of those note numbers).
 * sprites.txt: per sprite "<name> <w> <h> <RRGGBB> <body box> <attack box> <steps...>": one image,
 * one frame drawn centred above the sprite's position with the two boxes (x1 y1 x2 y2 from the
 * position), and one sequence a steps value, "n" or "n/delay" steps of that frame.
 * maps.txt: "stage <n>", "size <tile w> <tile h> <cols> <rows>", "fill <row1> <row2> <col1>
 * <col2> <tile>" (rows and columns inclusive; unfilled tiles are empty) and "entry <name> <x> <y>
 * <flag> <arg>".
 */
public final class Packer
{
    /**
     * Set by main before any pass runs; lines reads from in and write saves under out.
     */
    private static File in;
    private static File out;

    public static void main(String[] args) throws Exception
    {
        in = new File(args[0]);
        out = new File(args[1]);
        packs();
        sprites();
        maps();
    }

    private static List<String[]> lines(String name) throws IOException
    {
        List<String[]> result = new ArrayList<>();
        for (String line : Files.readAllLines(new File(in, name).toPath(), StandardCharsets.UTF_8))
        {
            // Drops everything from the first # to the end of the line, so comment-only and blank
            // lines are skipped; "image 16 16 FF0000 # sky" becomes the tokens image, 16, 16,
            // FF0000.
            line = line.replaceAll("#.*", "").trim();
            if (!line.isEmpty())
                result.add(line.split("\\s+"));
        }
        return result;
    }

    // The pack format GameUtils reads: a short count, then per entry a short length and the bytes,
    // each stored plus (count * 2 + 1).
    private static void writePack(String path, List<byte[]> entries) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // With 3 entries the shift is 7, so the byte 0x10 is stored as 0x17; writeByte keeps only
        // the low 8 bits, so 0xFF plus 7 wraps to 0x06.
        int shift = entries.size() * 2 + 1;
        data.writeShort(entries.size());
        for (byte[] entry : entries)
        {
            // The length is written as a short, so a longer entry could not be stored as a
            // positive length.
            if (entry.length > 32767)
                throw new IOException(path + ": entry too large");
            data.writeShort(entry.length);
            for (byte b : entry)
                data.writeByte(b + shift);
        }
        write(path, bytes.toByteArray());
    }

    private static void write(String path, byte[] content) throws IOException
    {
        File file = new File(out, path);
        // Creates folders such as sprite/ and map/ before the first file goes into them.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    private static byte[] image(String width, String height, String colour) throws IOException
    {
        // TYPE_INT_RGB has no alpha, so the filled PNG is fully opaque; the colour is parsed as
        // hexadecimal.
        BufferedImage image = new BufferedImage(Integer.parseInt(width), Integer.parseInt(height), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(Integer.parseInt(colour, 16)));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    private static byte[] midi(String[] line) throws Exception
    {
        // Four ticks per quarter note, so each note lasts one quarter note and starts when the
        // previous one ends; "midi 60 62" plays note 60 over ticks 0 to 4 and 62 over ticks 4 to
        // 8.
        Sequence sequence = new Sequence(Sequence.PPQ, 4);
        Track track = sequence.createTrack();
        for (int i = 1; i < line.length; i++)
        {
            int note = Integer.parseInt(line[i]);
            // Index 0 holds the word midi, so the notes start at 1; all notes go on channel 0 at
            // velocity 90.
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, note, 90), (i - 1) * 4));
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, note, 0), i * 4));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // File type 0 stores the sequence as a single-track MIDI file.
        MidiSystem.write(sequence, 0, bytes);
        return bytes.toByteArray();
    }

    private static void packs() throws Exception
    {
        // Entries collect for the current path until the next pack line or the end of the file
        // writes them.
        String path = null;
        List<byte[]> entries = new ArrayList<>();
        for (String[] line : lines("packs.txt"))
        {
            switch (line[0])
            {
            case "pack":
                if (path != null)
                    writePack(path, entries);
                path = line[1];
                entries = new ArrayList<>();
                break;
            case "image":
                entries.add(image(line[1], line[2], line[3]));
                break;
            case "text":
                entries.add(Files.readAllBytes(new File(in, "text/" + line[1]).toPath()));
                break;
            case "midi":
                entries.add(midi(line));
                break;
            default:
                throw new IOException("packs.txt: " + line[0]);
            }
        }
        // The last pack has no following pack line to trigger it, so it is written here.
        writePack(path, entries);
    }

    private static void sprites() throws Exception
    {
        for (String[] line : lines("sprites.txt"))
        {
            int width = Integer.parseInt(line[1]);
            int height = Integer.parseInt(line[2]);
            List<byte[]> images = new ArrayList<>();
            images.add(image(line[1], line[2], line[3]));
            // Each sprite gets a one-image pack of its own, named after its first token.
            writePack("sprite/" + line[0] + ".pak", images);

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            data.writeByte(1);          // frames
            data.writeByte(1);          // parts of frame 0: image 0, no transform, centred above
            data.writeShort(0);
            data.writeShort(0);
            // Offsets the image's top-left corner from the sprite's position; a 16 by 24 sprite is
            // drawn from (-8, -24), so it sits centred above that point.
            data.writeShort(-width / 2);
            data.writeShort(-height);
            // Tokens 4 to 11 are the body box and then the attack box; each value is written as
            // one byte.
            for (int i = 4; i < 12; i++)
                data.writeByte(Integer.parseInt(line[i]));
            // Every token after the eighth box value is one sequence, so "a 8 8 FF0000 0 0 8 8 0 0
            // 8 8 2 3/4" gives 2 sequences.
            data.writeByte(line.length - 12);
            for (int i = 12; i < line.length; i++)
            {
                // "3/4" gives 3 steps with delay 4 each, written as 3 then (0, 4) three times; a
                // plain "2" gives 2 steps with delay 1.
                String[] steps = line[i].split("/");
                int count = Integer.parseInt(steps[0]);
                data.writeByte(count);
                for (int step = 0; step < count; step++)
                {
                    // Every step shows frame 0, the only frame written above.
                    data.writeByte(0);
                    data.writeByte(steps.length > 1 ? Integer.parseInt(steps[1]) : 1);
                }
            }
            write("sprite/" + line[0] + ".bin", bytes.toByteArray());
        }
    }

    private static void maps() throws Exception
    {
        // -1 means no stage is open yet, so the first stage line writes nothing.
        int stage = -1;
        byte[][] tiles = null;
        int tileWidth = 0;
        int tileHeight = 0;
        List<String[]> entries = new ArrayList<>();
        List<String[]> lines = lines("maps.txt");
        // A closing stage line makes the loop write the last stage; it sets stage back to -1, so
        // nothing further is written.
        lines.add(new String[] {"stage", "-1"});
        for (String[] line : lines)
        {
            switch (line[0])
            {
            case "stage":
                if (stage >= 0)
                    writeMap(stage, tileWidth, tileHeight, tiles, entries);
                stage = Integer.parseInt(line[1]);
                // Only the entries start afresh; the tile grid and tile size carry over until the
                // next size line.
                entries = new ArrayList<>();
                break;
            case "size":
                tileWidth = Integer.parseInt(line[1]);
                tileHeight = Integer.parseInt(line[2]);
                // The grid is indexed row first: tokens 4 and 3 give the rows and the columns.
                tiles = new byte[Integer.parseInt(line[4])][Integer.parseInt(line[3])];
                for (byte[] row : tiles)
                    java.util.Arrays.fill(row, (byte) -1);
                break;
            case "fill":
                // Bounds are inclusive: "fill 5 6 0 3 2" sets rows 5 and 6, columns 0 to 3, to
                // tile 2, eight tiles in all.
                for (int row = Integer.parseInt(line[1]); row <= Integer.parseInt(line[2]); row++)
                    for (int col = Integer.parseInt(line[3]); col <= Integer.parseInt(line[4]); col++)
                        tiles[row][col] = Byte.parseByte(line[5]);
                break;
            case "entry":
                // The whole token array is kept; writeMap reads tokens 1 to 5 from it.
                entries.add(line);
                break;
            default:
                throw new IOException("maps.txt: " + line[0]);
            }
        }
    }

    private static void writeMap(int stage, int tileWidth, int tileHeight, byte[][] tiles, List<String[]> entries) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeByte(tileWidth);
        data.writeByte(tileHeight);
        // The column count is taken from the first row, since each row of the grid has the same
        // length.
        data.writeShort(tiles[0].length);
        data.writeShort(tiles.length);
        for (byte[] row : tiles)
            data.write(row);
        data.writeShort(entries.size());
        for (String[] entry : entries)
        {
            // writeUTF stores a two-byte length and then modified UTF-8, which Camera reads back
            // with readUTF.
            data.writeUTF(entry[1]);
            data.writeShort(Integer.parseInt(entry[2]));
            data.writeShort(Integer.parseInt(entry[3]));
            data.writeByte(Integer.parseInt(entry[4]));
            data.writeByte(Integer.parseInt(entry[5]));
        }
        // Stage 0 is written as map/stage0.bin.
        write("map/stage" + stage + ".bin", bytes.toByteArray());
    }
}
