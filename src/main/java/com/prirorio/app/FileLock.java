/*
 * Encrypts a stream into a password-protected chunked file and decrypts it back. encryptStream
 * derives a key from a random salt, writes the header, then reads one chunk ahead so that it knows
 * which chunk is final before handing each one to writeEncChunk. decryptToStream parses the same
 * header and rebuilds each chunk's IV and AAD with makeChunkIv and makeAad, using the same index
 * order from 0. isLocked looks only at the magic prefix.
 */
package com.prirorio.app;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * FileLock — потоковое (chunked) шифрование файлов паролем.
 *
 * Формат файла:
 *   [8  magic "NXENC001"][16 salt][12 baseIv]
 *   { [4 ptLen][ptLen + 16 байт AES/GCM ciphertext+tag] } до конца файла
 *
 * Каждый чанк берёт до CHUNK_SIZE байт открытого текста и шифруется отдельно с:
 *   - уникальным IV: baseIv, где последние 4 байта XOR-ятся с индексом чанка —
 *     для любого чанка получаем свой nonce, повторений нет;
 *   - AAD: MAGIC + 4-байтный индекс + 1-байтный флаг "последний чанк".
 *     Флаг критичен: без него атакующий мог бы обрезать файл до предпоследнего
 *     чанка и расшифровка прошла бы успешно. С флагом — GCM-тег схода не сойдёт.
 *
 * AEAD с тегом размера 128 бит гарантирует и конфиденциальность, и выявление
 * повреждений/подмены (нет отдельного MAC, считаем всё одним потоком).
 *
 * Память: порядка 2 * (CHUNK_SIZE + TAG_LEN) на одну операцию; файл
 * стримится, не загружаясь целиком.
 */
final class FileLock {

    public FileLock() {}

    /**
     * These constants fix the on-disk format, and changing any of them makes existing files
     * unreadable.
     */
    static final byte[] MAGIC = {'N','X','E','N','C','0','0','1'};
    static final int SALT_LEN = 16;
    static final int IV_LEN = 12;
    static final int TAG_LEN = 16;
    static final int KDF_ITERS = 100_000;

    /** Размер открытого текста одного чанка — 1 МиБ. Накладные расходы
     *  на чанк: 16 байт тега + 4 байта длины. */
    static final int CHUNK_SIZE = 1024 * 1024;

    /**
     * The same password and salt always yield the same 256-bit key, which decryption relies on. A
     * null or empty password throws before any work. The password copy in the spec is cleared even
     * when derivation fails.
     */
    public static SecretKeySpec deriveKey(String password, byte[] salt) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        if (password == null || password.isEmpty()) throw new IOException("empty-password");
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, KDF_ITERS, 256);
        try {
            SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            byte[] k = f.generateSecret(spec).getEncoded();
            return new SecretKeySpec(k, "AES");
        } finally {
            spec.clearPassword();
        }
    }

    /** IV для чанка: baseIv с XOR последних 4 байт на индекс. */
    public static byte[] makeChunkIv(byte[] baseIv, int idx) {
        // Copying leaves baseIv untouched for later chunks. Index 1 flips only the lowest bit of
        // the last byte, and index 256 flips the lowest bit of the second-to-last byte, so
        // distinct indices give distinct IVs.
        byte[] iv = Arrays.copyOf(baseIv, IV_LEN);
        // четыре байта со старшего к младшему
        iv[IV_LEN - 4] ^= (byte) ((idx >>> 24) & 0xff);
        iv[IV_LEN - 3] ^= (byte) ((idx >>> 16) & 0xff);
        iv[IV_LEN - 2] ^= (byte) ((idx >>> 8) & 0xff);
        iv[IV_LEN - 1] ^= (byte) (idx & 0xff);
        return iv;
    }

    /** AAD: MAGIC + индекс + флаг "последний чанк". */
    public static byte[] makeAad(int idx, boolean last) {
        // The result is 13 bytes: 8 magic, a 4-byte big-endian index and 1 flag byte. Index 2 with
        // last=true ends in 00 00 00 02 01.
        ByteBuffer bb = ByteBuffer.allocate(8 + 4 + 1);
        bb.put(MAGIC); bb.putInt(idx); bb.put((byte)(last ? 1 : 0));
        return bb.array();
    }

    /** Прочитать до buf.length байт (меньше для последнего). 0 если EOF без байтов. */
    private static int readChunk(InputStream in, byte[] buf) throws IOException {
        // The loop is needed because one read may return fewer bytes than asked; a short total
        // therefore means the stream has ended.
        int total = 0;
        while (total < buf.length) {
            int n = in.read(buf, total, buf.length - total);
            if (n <= 0) break;
            total += n;
        }
        return total;
    }

    private static void writeEncChunk(OutputStream out, SecretKeySpec key, byte[] baseIv, int idx, byte[] pt, int ptLen, boolean last) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // A fresh Cipher per chunk gets its own IV. doFinal appends the 16-byte tag, so ct is
        // ptLen+16 bytes, while the prefix records only ptLen.
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_LEN * 8, makeChunkIv(baseIv, idx)));
        c.updateAAD(makeAad(idx, last));
        byte[] ct = c.doFinal(pt, 0, ptLen);
        // The length is written big-endian, matching DataInputStream.readInt on the decrypt side.
        out.write(ByteBuffer.allocate(4).putInt(ptLen).array());
        out.write(ct);
    }

    /** Зашифровать весь поток in в файл encFile.
     *  Если объём превышает maxBytes — бросается IOException("big"). */
    public static void encryptStream(InputStream in, java.io.File encFile, String password, long maxBytes) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecureRandom rnd = new SecureRandom();
        byte[] salt = new byte[SALT_LEN];
        byte[] iv = new byte[IV_LEN];
        // Every file gets its own salt and base IV, so the same password gives a different key and
        // nonces per file.
        rnd.nextBytes(salt); rnd.nextBytes(iv);
        SecretKeySpec key = deriveKey(password, salt);

        // Двойной буфер чтения+шифрования, чтобы не выделять новые на каждом чанке.
        byte[] pt1 = new byte[CHUNK_SIZE];
        byte[] pt2 = new byte[CHUNK_SIZE];
        int idx = 0;
        long total = 0;
        try (FileOutputStream out = new FileOutputStream(encFile)) {
            out.write(MAGIC); out.write(salt); out.write(iv);
            int n1 = readChunk(in, pt1);
            // Empty input still yields header plus one zero-length chunk: 8+16+12+4+16 = 56 bytes,
            // exactly the minimum decryptToStream accepts.
            if (n1 <= 0) {
                // Пустой файл — всё равно пишем хотя бы один чанк с last=true,
                // чтобы truncation-детектор сработал на таком файле.
                writeEncChunk(out, key, iv, 0, new byte[0], 0, true);
                return;
            }
            // cur holds the chunk being encrypted and nxt receives the look-ahead. Swapping them
            // after each write reuses both buffers.
            byte[] cur = pt1, nxt = pt2;
            int curLen = n1;
            while (true) {
                // общий объём сверяем с лимитом на каждом чанке
                total += curLen;
                // With maxBytes of 2 MiB, a 2.5 MiB input passes at 1 MiB and at 2 MiB but throws
                // at 2.5 MiB, after earlier chunks are already in encFile.
                if (total > maxBytes) throw new IOException("big");
                int nlen = readChunk(in, nxt);
                // An input of exactly 1 MiB writes chunk 0 with last=true, because the look-ahead
                // read returns 0.
                boolean last = nlen <= 0;
                writeEncChunk(out, key, iv, idx, cur, curLen, last);
                idx++;
                if (last) break;
                byte[] t = cur; cur = nxt; nxt = t; curLen = nlen;
            }
        }
    }

    /** Расшифровать файл в OutputStream. При неверном пароле или подмене
     *  бросается SecurityException("wrong-password"), при нарушенной
     *  структуре — IOException("corrupt"). */
    public static void decryptToStream(java.io.File encFile, OutputStream out, String password) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        // Anything shorter than 56 bytes cannot hold even one empty chunk.
        if (encFile == null || !encFile.exists() || encFile.length() < MAGIC.length + SALT_LEN + IV_LEN + 4 + TAG_LEN) {
            throw new IOException("corrupt");
        }
        long fsize = encFile.length();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(encFile), 65536))) {
            byte[] magic = new byte[MAGIC.length]; byte[] salt = new byte[SALT_LEN]; byte[] iv = new byte[IV_LEN];
            in.readFully(magic);
            // A missing magic reports "not-encrypted" instead of "corrupt", so callers can tell
            // plain files apart.
            if (!Arrays.equals(magic, MAGIC)) throw new IOException("not-encrypted");
            in.readFully(salt); in.readFully(iv);
            SecretKeySpec key = deriveKey(password, salt);
            // readOffset mirrors the stream position so that each length can be checked against
            // the file size before reading.
            long readOffset = MAGIC.length + SALT_LEN + IV_LEN;
            int idx = 0;
            boolean sawLast = false;
            while (true) {
                long nextPos = readOffset + 4;
                if (nextPos > fsize) throw new IOException("corrupt");
                int ptLen = in.readInt();
                // Negative, oversized or past-the-end lengths are rejected before the buffer is
                // allocated.
                if (ptLen < 0 || ptLen > CHUNK_SIZE || (nextPos + ptLen + TAG_LEN) > fsize) {
                    throw new IOException("corrupt");
                }
                byte[] ct = new byte[ptLen + TAG_LEN];
                in.readFully(ct);
                nextPos += ptLen + TAG_LEN;
                readOffset = nextPos;
                // The final flag comes from position: a file cut at a chunk boundary makes an
                // earlier chunk, encrypted with flag 0, end at file end and get checked with flag
                // 1, so its tag fails.
                boolean last = (nextPos == fsize);
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LEN * 8, makeChunkIv(iv, idx)));
                c.updateAAD(makeAad(idx, last));
                byte[] pt;
                // A wrong password and altered bytes both fail the tag check and are reported the
                // same way. Chunks before the failing one have already been written to out.
                try { pt = c.doFinal(ct); }
                catch (Exception e) { throw new SecurityException("wrong-password"); }
                if (pt.length > 0) out.write(pt);
                if (last) { sawLast = true; break; }
                idx++;
            }
            if (!sawLast) throw new SecurityException("wrong-password");
        }
    }

    public static boolean isLocked(java.io.File f) {
        // true only means the magic matches; it says nothing about whether the password or the
        // body is valid.
        if (f == null || !f.exists() || f.length() < MAGIC.length + SALT_LEN + IV_LEN) return false;
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] m = new byte[MAGIC.length];
            // A short read here is treated as not locked, as is any exception.
            if (in.read(m) != m.length) return false;
            return java.util.Arrays.equals(m, MAGIC);
        } catch (Exception e) { return false; }
    }
}
