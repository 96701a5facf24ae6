/*
 * Build step after aapt (pom.xml): R.java's ids come from a packager that numbers types from anim
 * (0x7f01), but Debian's aapt always keeps type 0x01 for attr. public.xml therefore pins anim at
 * 0x7f02 and this step swaps types 0x01 and 0x02 in the packaged resource table and in every
 * reference to them (table values and binary XML), so the apk's ids are R.java's. It then checks
 * that every id in R.java names the same resource in the apk (aapt's R.java, swapped), or fails.
 *   java build/ResIds.java <apk> <R.java> <aapt R.java>
 */
import java.io.*;
import java.nio.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Rewrites the apk in place so its resource ids follow R.java's numbering, then compares the two
 * R.java files by name and exits with status 1 on any mismatch.
 */
public class ResIds {
    /**
     * Swaps the type byte between 0x01 and 0x02 inside the app package 0x7f and leaves every other
     * id unchanged, so applying it twice gives the original id back.
     */
    static int swap(int id) {
        int t = (id >>> 16) & 0xffff;
        // For example, 0x7f010005 becomes 0x7f020005 and 0x7f020005 becomes 0x7f010005, while
        // 0x7f030001 and 0x01010000 pass through untouched.
        return t == 0x7f01 ? (id & 0xffff) | 0x7f020000 : t == 0x7f02 ? (id & 0xffff) | 0x7f010000 : id;
    }

    static void fixValue(ByteBuffer b, int at) { // Res_value: size(2) res0(1) dataType(1) data(4)
        // Only data types 1, 2, 7 and 8 are rewritten; these are the reference, attribute, dynamic
        // reference and dynamic attribute kinds of Res_value, the ones that hold a resource id in
        // data.
        int type = b.get(at + 3) & 0xff;
        if (type == 1 || type == 2 || type == 7 || type == 8) b.putInt(at + 4, swap(b.getInt(at + 4)));
    }

    static void fixTable(ByteBuffer b) {
        // The header size at offset 2 gives where the first child chunk starts, and each chunk's
        // total size at offset 4 steps to the next.
        int pos = b.getShort(2) & 0xffff;
        while (pos < b.limit()) {
            int type = b.getShort(pos) & 0xffff, size = b.getInt(pos + 4);
            // Only package chunks (type 0x0200) carry ids; the global string pool and other chunks
            // are skipped over by their size.
            if (type == 0x0200) fixPackage(b, pos);
            pos += size;
        }
    }

    static void fixPackage(ByteBuffer b, int pkg) {
        // Offset 268 in the package header is the typeStrings field: 8 bytes of chunk header, a
        // 4-byte package id and a 256-byte name come before it.
        int typeStrings = pkg + b.getInt(pkg + 268);
        // The string offsets array starts right after the pool's header, whose size is read from
        // offset 2 of that header.
        int offs = typeStrings + (b.getShort(typeStrings + 2) & 0xffff);
        int o0 = b.getInt(offs), o1 = b.getInt(offs + 4);
        // Type name strings are indexed by type id minus one, so exchanging the first two offsets
        // keeps each name with its renumbered type.
        b.putInt(offs, o1); b.putInt(offs + 4, o0); // type names: index 0 <-> 1
        int pos = pkg + (b.getShort(pkg + 2) & 0xffff), end = pkg + b.getInt(pkg + 4);
        while (pos < end) {
            int type = b.getShort(pos) & 0xffff, hs = b.getShort(pos + 2) & 0xffff, size = b.getInt(pos + 4);
            // Type specs (0x0202) and types (0x0201) both keep their type id byte at offset 8, so
            // both have to be renumbered.
            if (type == 0x0201 || type == 0x0202) {
                int id = b.get(pos + 8) & 0xff;
                // 3 - id turns 1 into 2 and 2 into 1.
                if (id == 1 || id == 2) b.put(pos + 8, (byte) (3 - id));
            }
            if (type == 0x0201) {
                // entryCount is at offset 12 and entriesStart at offset 16; entry offsets in the
                // index array are relative to entriesStart.
                int count = b.getInt(pos + 12), start = pos + b.getInt(pos + 16);
                for (int i = 0; i < count; i++) {
                    int off = b.getInt(pos + hs + 4 * i);
                    // -1 marks an index with no entry for this configuration, so there is nothing
                    // to read there.
                    if (off == -1) continue;
                    int e = start + off, esize = b.getShort(e) & 0xffff, flags = b.getShort(e + 2) & 0xffff;
                    // Flag bit 1 marks a complex entry: parent id at +8, map count at +12, and the
                    // map items start after the entry header, each 12 bytes long.
                    if ((flags & 1) != 0) { // map entry: parent, count, then name + Res_value
                        b.putInt(e + 8, swap(b.getInt(e + 8)));
                        int n = b.getInt(e + 12);
                        // Each map item begins with its name, an attribute id that is swapped like
                        // any other id, and the Res_value after it is fixed through fixValue.
                        for (int m = 0, at = e + esize; m < n; m++, at += 12) { b.putInt(at, swap(b.getInt(at))); fixValue(b, at + 4); }
                    } else fixValue(b, e + esize);
                }
            }
            pos += size;
        }
    }

    static void fixXml(ByteBuffer b) {
        int pos = b.getShort(2) & 0xffff;
        while (pos < b.limit()) {
            int type = b.getShort(pos) & 0xffff, hs = b.getShort(pos + 2) & 0xffff, size = b.getInt(pos + 4);
            // A resource map chunk (0x0180) is a plain array of 4-byte attribute ids after its
            // header, so every word is swapped.
            if (type == 0x0180) for (int at = pos + hs; at < pos + size; at += 4) b.putInt(at, swap(b.getInt(at)));
            if (type == 0x0102) {
                // In a start-element chunk (0x0102) the attribute extension follows the header;
                // attributeStart, attributeSize and attributeCount sit at +8, +10 and +12.
                int ext = pos + hs, start = b.getShort(ext + 8) & 0xffff, asize = b.getShort(ext + 10) & 0xffff, n = b.getShort(ext + 12) & 0xffff;
                // Each attribute's typed value sits 12 bytes into it, after the namespace, name
                // and raw value string indexes.
                for (int i = 0; i < n; i++) fixValue(b, ext + start + i * asize + 12);
            }
            pos += size;
        }
    }

    /**
     * Collects "Class.field" to value for every int constant in an R.java; the TreeMap keeps the
     * names sorted, so the report lists them in order.
     */
    static Map<String, Integer> ids(Path r) throws IOException {
        Map<String, Integer> m = new TreeMap<>();
        // An inner class ends at the first newline followed by four spaces and a closing brace, so
        // the parse depends on R.java's indentation.
        Matcher c = Pattern.compile("class (\\w+) \\{(.*?)\\n    \\}", Pattern.DOTALL).matcher(Files.readString(r));
        while (c.find()) {
            // The pattern needs a space right after int, so int[] styleable arrays are not
            // collected; values may be hex or decimal, and Integer.decode reads both.
            Matcher f = Pattern.compile("int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+);").matcher(c.group(2));
            while (f.find()) m.put(c.group(1) + "." + f.group(1), Integer.decode(f.group(2)));
        }
        return m;
    }

    /**
     * Arguments are the apk, the R.java whose ids must hold, and the R.java that aapt produced
     * with its own numbering.
     */
    public static void main(String[] a) throws Exception {
        Path apk = Paths.get(a[0]);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(apk)); ZipOutputStream out = new ZipOutputStream(bo)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Each entry is read fully into memory; the resource binary formats are
                // little-endian, hence the byte order.
                ByteBuffer b = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
                if (e.getName().equals("resources.arsc")) fixTable(b);
                else if (e.getName().endsWith(".xml") && b.limit() > 8 && b.getShort(0) == 0x0003) fixXml(b);
                ZipEntry o = new ZipEntry(e.getName());
                o.setMethod(e.getMethod());
                // ZipOutputStream needs size, compressed size and CRC before a STORED entry is
                // written; deflated entries get these computed while writing.
                if (e.getMethod() == ZipEntry.STORED) {
                    // b wraps the whole array read from the entry, so array() and limit() cover
                    // exactly the entry's bytes.
                    CRC32 crc = new CRC32(); crc.update(b.array());
                    o.setSize(b.limit()); o.setCompressedSize(b.limit()); o.setCrc(crc.getValue());
                }
                out.putNextEntry(o); out.write(b.array()); out.closeEntry();
            }
        }
        // The apk file is replaced only after every entry has been rewritten into memory.
        Files.write(apk, bo.toByteArray());
        Map<String, Integer> want = ids(Paths.get(a[1])), got = ids(Paths.get(a[2]));
        List<String> bad = new ArrayList<>();
        for (Map.Entry<String, Integer> e : want.entrySet()) {
            Integer g = got.get(e.getKey());
            // aapt's ids are swapped before the comparison; for example aapt's 0x7f020000 becomes
            // 0x7f010000, which matches an anim id of 0x7f010000 in R.java.
            if (g == null || swap(g) != e.getValue()) bad.add(e.getKey() + " R.java 0x" + Integer.toHexString(e.getValue()) + " apk " + (g == null ? "missing" : "0x" + Integer.toHexString(swap(g))));
        }
        // Exiting with status 1 makes the build step fail.
        if (!bad.isEmpty()) { System.err.println("Resource ids differ from R.java:\n  " + String.join("\n  ", bad)); System.exit(1); }
        System.out.println("ResIds: " + want.size() + " ids of R.java match the apk");
    }
}
