package unicaprot;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the panel maker's protocol library libUnicaProt, which no registry serves. The
 * small C library stubs/native/UnicaProt.c forwards each native method of
 * com.syvoria.unica.Connect to the static method of the same name here, with the Connect object.
 * Like the native library, it reads Connect's request fields, talks to the panel over Connect's
 * own transport (jConnect, jInternalSend, jInternalRecv, jGetError, jDisconnect) and answers
 * through Connect's Java callbacks, found by name. The panel here is the stand-in
 * stubs.panel.PanelServer, whose header describes the line protocol.
 */
public class ProtocolLibrary {
    /** One Connect's protocol thread and its connection to the panel (the stand-in panel's lines). */
    private static class Link {
        final Object connect;
        final LinkedBlockingQueue<Runnable> requests = new LinkedBlockingQueue<>();
        volatile boolean running;
        boolean open;
        final StringBuilder received = new StringBuilder();
        String imagePath;
        Writer image;
        boolean imageCancelled;

        Link(Object connect) {
            this.connect = connect;
        }
    }

    private static final Map<Object, Link> links = Collections.synchronizedMap(new HashMap<>());

    private static Link link(Object connect) {
        return links.computeIfAbsent(connect, Link::new);
    }

    /**
     * The protocol thread: reports that it is ready, then runs the queued requests and reads the
     * panel's lines until stopThread.
     */
    public static void intMain(Object connect) {
        Link link = link(connect);
        link.running = true;
        call(connect, "initLinAppOk", 0);
        while (link.running) {
            try {
                Runnable request = link.requests.poll(20, TimeUnit.MILLISECONDS);
                if (request != null) request.run();
                if (link.open) receive(link);
            } catch (InterruptedException e) {
                break;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        links.remove(connect);
        call(connect, "endedThreadOk", 0);
    }

    public static void stopThread(Object connect) {
        link(connect).running = false;
    }

    /** Opens Connect's transport and logs in with its UserBB, PasswdBB and Code. */
    public static void reqConn(Object connect) {
        Link link = link(connect);
        link.requests.add(() -> {
            if ((Integer) call(connect, "jConnect") != 0) {
                call(connect, "resConnected", 3);
                return;
            }
            link.open = true;
            link.received.setLength(0);
            send(link, words("LOGIN", get(connect, "Code"), new String(bytes(get(connect, "UserBB")), StandardCharsets.ISO_8859_1),
                    new String(bytes(get(connect, "PasswdBB")), StandardCharsets.ISO_8859_1)));
        });
    }

    public static void reqDisconn(Object connect) {
        Link link = link(connect);
        link.requests.add(() -> {
            send(link, "BYE");
            close(link);
            call(connect, "resDisconnected", 0);
        });
    }

    /** Cancels the image being received: its file goes, and so does the rest of its data. */
    public static void reqAnnulla(Object connect) {
        Link link = link(connect);
        link.requests.add(() -> {
            send(link, "CANCEL");
            if (link.image != null) {
                closeImage(link);
                new File(link.imagePath).delete();
                link.imageCancelled = true;
            }
        });
    }

    public static void armArea(Object c) { command(c, "ARM"); }
    public static void changeOutput(Object c) { command(c, "OUT"); }
    public static void changeScenari(Object c) { command(c, "SCN"); }
    public static void changeEvProg(Object c) { command(c, "EVP"); }
    public static void changeMotore(Object c) { command(c, "MOT"); }
    public static void changeSmoke(Object c) { command(c, "SMK"); }
    public static void enableInput(Object c) { command(c, "ZONE"); }
    public static void enableInputRf(Object c) { command(c, "RFZONE"); }
    public static void cancMemArea(Object c) { command(c, "MEMCLR"); }
    public static void historyRequest(Object c) { command(c, "HIST"); }
    public static void historyRequestNext(Object c) { command(c, "HISTNEXT"); }
    public static void historyRequestImage(Object c) { command(c, "HISTIMG"); }
    public static void historyRequestImageIndex(Object c) { command(c, "HISTIMGIDX"); }
    public static void requestImmImage2(Object c) { command(c, "CAM"); }
    public static void setUserNameInDevice(Object c) { command(c, "NAME"); }
    public static void setUserPwInDevice(Object c) { command(c, "PASSWORD"); }
    public static void setTestManut(Object c) { command(c, "MAINT"); }
    public static void setTestSensorWalk(Object c) { command(c, "WALK"); }
    public static void setTestSiren(Object c) { command(c, "SIREN"); }
    public static void setLocUsrTastDefault(Object c) { command(c, "CODEDEFAULT"); }
    public static void setUsrTastDefault(Object c) { command(c, "CODEDEFAULT"); }
    public static void setLocUsrTastDelete(Object c) { command(c, "CODEDELETE"); }
    public static void setUsrTastDelete(Object c) { command(c, "CODEDELETE"); }
    public static void setUsrRemAccDefault(Object c) { command(c, "REMOTEDEFAULT"); }
    public static void setUsrRemAccDelete(Object c) { command(c, "REMOTEDELETE"); }
    public static void setLocUsrTagSet(Object c) { command(c, "TAG"); }
    public static void setUsrTag(Object c) { command(c, "TAG"); }
    public static void setTagCancel(Object c) { command(c, "TAGCANCEL"); }
    public static void setUsrTagCanc(Object c) { command(c, "TAGCANCEL"); }
    public static void setLocUsrRadiocomSet(Object c) { command(c, "RADIO"); }
    public static void setUsrRadiocomSet(Object c) { command(c, "RADIO"); }
    public static void setLocUsrOnDemandSet(Object c) { command(c, "ONDEMAND"); }
    public static void usrAbilSet(Object c) { command(c, "ENABLE"); }

    /**
     * Sends VERB ReqOrder ReqValue, read now as the caller set them; an image request also keeps
     * FilePathImage, where the image it asks for is written.
     */
    private static void command(Object connect, String verb) {
        Link link = link(connect);
        String line = words(verb, get(connect, "ReqOrder"), get(connect, "ReqValue"));
        String path = (String) get(connect, "FilePathImage");
        link.requests.add(() -> {
            link.imagePath = path;
            send(link, line);
        });
    }

    private static String words(Object... words) {
        StringBuilder line = new StringBuilder();
        for (Object word : words) {
            if (line.length() > 0) line.append(' ');
            line.append(URLEncoder.encode(word == null ? "" : String.valueOf(word), StandardCharsets.UTF_8));
        }
        return line.toString();
    }

    private static void send(Link link, String line) {
        if (link.open) call(link.connect, "jInternalSend", ByteBuffer.wrap((line + "\n").getBytes(StandardCharsets.UTF_8)));
    }

    private static void close(Link link) {
        if (link.open) call(link.connect, "jDisconnect");
        link.open = false;
    }

    /** Reads what the panel sent and calls Connect's callback named by each whole line. */
    private static void receive(Link link) throws IOException {
        ByteBuffer data;
        while (link.open && (data = (ByteBuffer) call(link.connect, "jInternalRecv", 4096)) != null) {
            link.received.append(new String(bytes(data), StandardCharsets.UTF_8));
            int end;
            while (link.open && (end = link.received.indexOf("\n")) >= 0) {
                String[] words = link.received.substring(0, end).split(" ", -1);
                link.received.delete(0, end + 1);
                for (int i = 0; i < words.length; i++) words[i] = URLDecoder.decode(words[i], StandardCharsets.UTF_8);
                dispatch(link, words);
            }
        }
        if (link.open && (Integer) call(link.connect, "jGetError") != 0) {
            close(link);
            call(link.connect, "resDisconnected", 7);
        }
    }

    private static void dispatch(Link link, String[] words) throws IOException {
        switch (words[0]) {
            case "IMG":
                if (link.imageCancelled) return;
                link.image.write(words[1]);
                call(link.connect, "setImagePercentage", words[1].length());
                return;
            case "setImgSize":
                link.imageCancelled = false;
                if (!words[2].equals("0")) link.image = new FileWriter(link.imagePath);
                break;
            case "setImmagineDatiReady":
                if (link.imageCancelled) return;
                closeImage(link);
                break;
        }
        for (Method m : link.connect.getClass().getMethods()) {
            if (m.getName().equals(words[0])) {
                Class<?>[] types = m.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < args.length; i++) args[i] = types[i] == int.class ? (Object) Integer.parseInt(words[i + 1]) : words[i + 1];
                try {
                    m.invoke(link.connect, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(words[0], e);
                }
                // a refused login: the panel hangs up
                if (words[0].equals("resConnected") && !words[1].equals("0")) close(link);
                return;
            }
        }
        throw new IllegalStateException("no callback " + words[0]);
    }

    private static void closeImage(Link link) {
        try {
            link.image.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        link.image = null;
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
