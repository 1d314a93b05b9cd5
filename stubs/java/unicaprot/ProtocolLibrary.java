package unicaprot;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the panel maker's protocol library libUnicaProt, which no registry serves. The
 * small C library stubs/native/UnicaProt.c forwards each native method of
 * com.syvoria.unica.Connect to the static method of the same name here, with the Connect object.
 * Like the native library, it reads Connect's request fields and answers through Connect's Java
 * callbacks, found by name.
 */
public class ProtocolLibrary {
    private static final LinkedBlockingQueue<Runnable> requests = new LinkedBlockingQueue<>();
    private static volatile boolean running;

    /** The protocol thread: reports that it is ready, runs the queued requests until stopThread. */
    public static void intMain(Object connect) {
        running = true;
        call(connect, "initLinAppOk", 0);
        while (running) {
            try {
                Runnable request = requests.poll(50, TimeUnit.MILLISECONDS);
                if (request != null) request.run();
            } catch (InterruptedException e) {
                break;
            }
        }
        call(connect, "endedThreadOk", 0);
    }

    public static void stopThread(Object connect) {
        running = false;
    }

    static void enqueue(Runnable request) {
        requests.add(request);
    }

    /**
     * Stores the credentials as a token: a device's user and password (TokMode 0, slot
     * DeviceIndex) or the PIN (TokMode -1), encrypted with a key made from Connect.Mac.
     */
    public static void Gm8Crypt(Object connect) {
        boolean pin = (Integer) get(connect, "TokMode") == -1;
        byte[] plain = pin ? bytes(get(connect, "PinBB"))
                : concat(bytes(get(connect, "UserBB")), bytes(get(connect, "PasswdBB")));
        try {
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, (String) get(connect, "Mac"), iv);
            String token = Base64.getEncoder().encodeToString(concat(iv, cipher.doFinal(plain)));
            call(connect, "saveTokenString", pin ? -1 : (Integer) get(connect, "DeviceIndex"), token);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the token Tok of slot Code (-1: the PIN) back into the user (its first Luser
     * characters) and password. A token made with another Mac doesn't decrypt: it is reported
     * with no Mac, which Connect.showUsPw treats as foreign data.
     */
    public static void Gm8Decrypt(Object connect) {
        int code = (Integer) get(connect, "Code");
        String mac = (String) get(connect, "Mac");
        String text;
        try {
            byte[] token = Base64.getDecoder().decode((String) get(connect, "Tok"));
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, mac, Arrays.copyOf(token, 12));
            text = new String(cipher.doFinal(token, 12, token.length - 12), StandardCharsets.ISO_8859_1);
        } catch (Exception e) {
            call(connect, "showUsPw", code, "", "", "");
            return;
        }
        int userLength = code < 0 ? text.length() : Math.min((Integer) get(connect, "Luser"), text.length());
        call(connect, "showUsPw", code, text.substring(0, userLength), text.substring(userLength), mac);
    }

    private static Cipher cipher(int mode, String mac, byte[] iv) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(("Gm8" + mac).getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }

    private static byte[] bytes(Object buffer) {
        ByteBuffer b = ((ByteBuffer) buffer).duplicate();
        b.position(0);
        byte[] out = new byte[b.remaining()];
        b.get(out);
        return out;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    static Object get(Object connect, String field) {
        try {
            Field f = connect.getClass().getField(field);
            return f.get(connect);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object connect, String field, Object value) {
        try {
            connect.getClass().getField(field).set(connect, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls Connect's callback of that name, as the native library does through JNI. */
    static Object call(Object connect, String callback, Object... args) {
        for (Method m : connect.getClass().getMethods()) {
            if (m.getName().equals(callback) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(connect, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(callback, e);
                }
            }
        }
        throw new IllegalStateException("no callback " + callback);
    }
}
