package com.lorlavio.tflow;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** A file's tags: title, artist, album, year and genre, read from its ID3 tag. */
public class TrackInfo
{
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String genre = "";

    /**
     * Reads the ID3v2 tag at the start of an MP3 stream, or else the ID3v1 tag in its last 128
     * bytes when its length is known (-1 when not). Null when the file has no tags.
     */
    static TrackInfo read(InputStream stream, long length) throws IOException
    {
        DataInputStream in = new DataInputStream(stream);
        byte[] header = new byte[10];
        in.readFully(header);
        if (header[0] == 'I' && header[1] == 'D' && header[2] == '3')
            return readV2(in, header[3], syncSafe(header, 6));
        if (length < 128 + header.length)
            return null;
        skipFully(in, length - 128 - header.length);
        byte[] v1 = new byte[128];
        in.readFully(v1);
        if (v1[0] != 'T' || v1[1] != 'A' || v1[2] != 'G')
            return null;
        TrackInfo info = new TrackInfo();
        info.title = text(v1, 3, 30);
        info.artist = text(v1, 33, 30);
        info.album = text(v1, 63, 30);
        info.year = text(v1, 93, 4);
        return info;
    }

    private static TrackInfo readV2(DataInputStream in, int version, int size) throws IOException
    {
        byte[] tag = new byte[size];
        in.readFully(tag);
        TrackInfo info = new TrackInfo();
        boolean found = false;
        int head = version == 2 ? 6 : 10;
        for (int at = 0; at + head <= size && tag[at] != 0; )
        {
            String id = new String(tag, at, version == 2 ? 3 : 4, StandardCharsets.ISO_8859_1);
            int frameSize = version == 2 ? (tag[at + 3] & 0xff) << 16 | (tag[at + 4] & 0xff) << 8 | (tag[at + 5] & 0xff)
                    : version >= 4 ? syncSafe(tag, at + 4)
                    : (tag[at + 4] & 0xff) << 24 | (tag[at + 5] & 0xff) << 16 | (tag[at + 6] & 0xff) << 8 | (tag[at + 7] & 0xff);
            int body = at + head;
            if (frameSize <= 0 || body + frameSize > size)
                break;
            String value = id.charAt(0) == 'T' ? frameText(tag, body, frameSize) : null;
            found |= value != null && !value.isEmpty();
            if (id.equals("TIT2") || id.equals("TT2"))
                info.title = value;
            else if (id.equals("TPE1") || id.equals("TP1"))
                info.artist = value;
            else if (id.equals("TALB") || id.equals("TAL"))
                info.album = value;
            else if (id.equals("TYER") || id.equals("TDRC") || id.equals("TYE"))
                info.year = value;
            else if (id.equals("TCON") || id.equals("TCO"))
                info.genre = value;
            at = body + frameSize;
        }
        return found ? info : null;
    }

    private static String frameText(byte[] tag, int at, int size)
    {
        Charset charset;
        switch (tag[at])
        {
            case 1: charset = StandardCharsets.UTF_16; break;
            case 2: charset = StandardCharsets.UTF_16BE; break;
            case 3: charset = StandardCharsets.UTF_8; break;
            default: charset = StandardCharsets.ISO_8859_1;
        }
        return new String(tag, at + 1, size - 1, charset).replace("\u0000", "").trim();
    }

    private static String text(byte[] bytes, int at, int size)
    {
        return new String(bytes, at, size, StandardCharsets.ISO_8859_1).replace("\u0000", "").trim();
    }

    private static int syncSafe(byte[] b, int at)
    {
        return (b[at] & 0x7f) << 21 | (b[at + 1] & 0x7f) << 14 | (b[at + 2] & 0x7f) << 7 | (b[at + 3] & 0x7f);
    }

    private static void skipFully(InputStream in, long n) throws IOException
    {
        while (n > 0)
        {
            long skipped = in.skip(n);
            if (skipped <= 0)
                throw new IOException("unexpected end of file");
            n -= skipped;
        }
    }
}
