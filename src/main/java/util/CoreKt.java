/*
 * General helpers: collection builders that return shared empty instances or immutable singletons
 * for zero or one element, hash capacity sizing, AES/CBC encryption with a prepended IV,
 * primitive-to-wrapper class mapping, continuation reuse, animation timing and small geometry
 * math. setOf builds on calculateCapacity and singleton, toSingletonOrEmpty builds on
 * singletonList, and the encryption logs its failures through AppHelper.
 */
package util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import checks.NullChecks;

import collections.ArrayCollection;
import collections.EmptyListObject;
import collections.EmptySetObject;

import coroutines.CancellableHandle;

import dispatch.ReusableContinuation;

import platform.ThrowableStrategy;

import random.RandomUtils;

import reflect.ClassRef;

import suspend.Resumable;

import tuple.ValuePair;

import types.ClassType;

public class CoreKt {
    public static final void addSuppressedException(Throwable throwable, Throwable exception) {
        NullChecks.checkParameter(throwable, "<this>");
        NullChecks.checkParameter(exception, "exception");
        // A throwable cannot suppress itself, so the same object is skipped instead of being
        // passed on.
        if (throwable != exception) {
            ThrowableStrategy.impl.addSuppressed(throwable, exception);
        }
    }

    public static final <T> ArrayList<T> arrayListOf(T... elements) {
        // An empty call still returns a new mutable ArrayList rather than a shared instance, so
        // callers may add to it.
        return elements.length == 0 ? new ArrayList<>() : new ArrayList<>(new ArrayCollection(elements, true));
    }

    // AES/CBC encryption with a random 16-byte IV; returns the IV followed by the ciphertext.
    public static byte[] encryptWithRandomIv(byte[] content, byte[] key) {
        byte[] iv = RandomUtils.randomBytes(16);
        byte[] encrypted = new byte[0];
        // Every early check and every caught cipher exception leaves encrypted empty, so a failure
        // returns only the 16 IV bytes; a length above 16 marks success.
        if (content == null) {
            AppHelper.logError("CBC", "encrypt 6 content is null");
        } else if (content.length == 0) {
            AppHelper.logError("CBC", "encrypt 6 content length is 0");
        } else if (key.length < 16) {
            AppHelper.logError("CBC", "encrypt 6 key length is error");
        } else if (iv.length < 16) {
            AppHelper.logError("CBC", "encrypt 6 iv length is error");
        } else {
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
                encrypted = cipher.doFinal(content);
            } catch (NoSuchAlgorithmException e) {
                AppHelper.logError("CBC", "NoSuchAlgorithmException: " + e.getMessage());
            } catch (NoSuchPaddingException e) {
                AppHelper.logError("CBC", "NoSuchPaddingException: " + e.getMessage());
            } catch (InvalidKeyException e) {
                AppHelper.logError("CBC", "InvalidKeyException: " + e.getMessage());
            } catch (InvalidAlgorithmParameterException e) {
                AppHelper.logError("CBC", "InvalidAlgorithmParameterException: " + e.getMessage());
            } catch (IllegalBlockSizeException e) {
                AppHelper.logError("CBC", "IllegalBlockSizeException: " + e.getMessage());
            } catch (BadPaddingException e) {
                AppHelper.logError("CBC", "BadPaddingException: " + e.getMessage());
            }
        }
        // For example, a 20-byte content is padded by PKCS5 to 32 bytes, so the returned array
        // holds 16 + 32 = 48 bytes.
        byte[] result = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, result, 0, iv.length);
        System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
        return result;
    }

    public static final <T> Class<T> getBoxedClass(ClassType<T> kClass) {
        NullChecks.checkParameter(kClass, "<this>");
        Class<T> javaClass = ((ClassRef) kClass).getJavaClass();
        // A non-primitive class is already a reference type and is returned as it is.
        if (!javaClass.isPrimitive()) {
            return javaClass;
        }
        String name = javaClass.getName();
        // Each case constant is the String.hashCode of one primitive type name, and the equals
        // check guards against another name with the same hash; a match maps the primitive to its
        // wrapper class.
        switch (name.hashCode()) {
            case -1325958191:
                return !name.equals("double") ? javaClass : (Class<T>) Double.class;
            case 104431:
                return !name.equals("int") ? javaClass : (Class<T>) Integer.class;
            case 3039496:
                return !name.equals("byte") ? javaClass : (Class<T>) Byte.class;
            case 3052374:
                return !name.equals("char") ? javaClass : (Class<T>) Character.class;
            case 3327612:
                return !name.equals("long") ? javaClass : (Class<T>) Long.class;
            case 3625364:
                return !name.equals("void") ? javaClass : (Class<T>) Void.class;
            case 64711720:
                return !name.equals("boolean") ? javaClass : (Class<T>) Boolean.class;
            case 97526364:
                return !name.equals("float") ? javaClass : (Class<T>) Float.class;
            case 109413500:
                return !name.equals("short") ? javaClass : (Class<T>) Short.class;
            default:
                return javaClass;
        }
    }

    public static final <T> CancellableHandle<T> getCancellableContinuation(Resumable<? super T> continuation) {
        // A plain continuation always gets a fresh handle. A reusable one offers a held handle,
        // which is used only if resetReusable succeeds; otherwise a fresh handle is built with the
        // other mode value.
        if (!(continuation instanceof ReusableContinuation)) {
            return new CancellableHandle<>(continuation, 1);
        }
        CancellableHandle<?> reusable = ((ReusableContinuation) continuation).takeReusable();
        CancellableHandle<T> cancellableContinuation = reusable != null && reusable.resetReusable() ? (CancellableHandle<T>) reusable : null;
        return cancellableContinuation == null ? new CancellableHandle<>(continuation, 2) : cancellableContinuation;
    }

    public static final <T> List<T> singletonList(T element) {
        List<T> list = Collections.singletonList(element);
        NullChecks.checkExpression(list, "singletonList(element)");
        return list;
    }

    public static final <K, V> Map<K, V> singletonMap(ValuePair<? extends K, ? extends V> pair) {
        NullChecks.checkParameter(pair, "pair");
        Map<K, V> map = Collections.singletonMap(pair.first, pair.second);
        NullChecks.checkExpression(map, "singletonMap(pair.first, pair.second)");
        return map;
    }

    public static final <T> List<T> toSingletonOrEmpty(List<? extends T> list) {
        int size = list.size();
        // Size 0 gives the shared empty list, size 1 gives a new immutable singleton list, and
        // larger lists are returned as the same instance, cast.
        return (List<T>) (size != 0 ? size != 1 ? list : singletonList(list.get(0)) : EmptyListObject.INSTANCE);
    }

    /**
     * Stretches the set to the latest end among the animators with a do-nothing 0-to-0 animator;
     * for example, (300 ms, delay 100) and (200 ms, delay 0) give a 400 ms placeholder. The list
     * is modified in place, so it must accept add.
     */
    public static void playTogetherWithDelay(AnimatorSet animatorSet, List<Animator> list) {
        int size = list.size();
        long maxEnd = 0;
        for (int i = 0; i < size; i++) {
            Animator animator = list.get(i);
            long startDelay = animator.getStartDelay();
            maxEnd = Math.max(maxEnd, animator.getDuration() + startDelay);
        }
        ValueAnimator placeholder = ValueAnimator.ofInt(0, 0);
        placeholder.setDuration(maxEnd);
        list.add(0, placeholder);
        animatorSet.playTogether(list);
    }

    public static final <T> Set<T> singleton(T element) {
        Set<T> set = Collections.singleton(element);
        NullChecks.checkExpression(set, "singleton(element)");
        return set;
    }

    /**
     * Sizes a hash table so i entries fit under the default 0.75 load factor without a resize; for
     * example, 6 gives 6 / 0.75 + 1 = 9. Negatives pass through unchanged, values below 3 get one
     * extra slot, and from 2^30 up the result is Integer.MAX_VALUE.
     */
    public static final int calculateCapacity(int i) {
        if (i < 0) {
            return i;
        }
        if (i < 3) {
            return i + 1;
        }
        return i < 1073741824 ? (int) ((i / 0.75f) + 1.0f) : Integer.MAX_VALUE;
    }

    /**
     * Appends "null" for null. Otherwise it appends the simple class name, or, when that is empty,
     * the part of getName() after the last char 46, then '{' and the identity hash in hex.
     */
    public static void appendObjectIdentity(Object obj, StringBuilder builder) {
        String name;
        if (obj == null) {
            builder.append("null");
        } else {
            String simpleName = obj.getClass().getSimpleName();
            if (simpleName.length() > 0) {
                name = simpleName;
            } else {
                String fullName = obj.getClass().getName();
                int lastDot = fullName.lastIndexOf(46);
                name = lastDot > 0 ? fullName.substring(lastDot + 1) : fullName;
            }
            builder.append(name);
            builder.append('{');
            builder.append(Integer.toHexString(System.identityHashCode(obj)));
        }
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        // Math.hypot avoids overflow and underflow in the intermediate squares.
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    public static float lerp(float start, float end, float fraction) {
        // The fraction is not clamped, so values outside 0..1 extrapolate; for example, start 10,
        // end 20 and fraction 0.25 give 5 + 7.5 = 12.5.
        return (fraction * end) + ((1.0f - fraction) * start);
    }

    public static final <T> Set<T> setOf(T... elements) {
        if (elements.length <= 0) {
            return EmptySetObject.INSTANCE;
        }
        int length = elements.length;
        if (length == 0) {
            return EmptySetObject.INSTANCE;
        }
        if (length != 1) {
            // Larger inputs keep first-insertion order and collapse duplicates, so (a, b, a)
            // yields [a, b].
            LinkedHashSet set = new LinkedHashSet(calculateCapacity(elements.length));
            for (T element : elements) {
                set.add(element);
            }
            return set;
        }
        return singleton(elements[0]);
    }
}
