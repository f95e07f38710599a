/*
 * Keeps the current participant in a per-thread slot through static get, set and clear; clear
 * removes the entry so a reused thread does not keep the old value.
 */
package c.u.support.center.common;

import c.u.support.center.entity.Participant;

/**
 * 当前用户上下文（按线程保存）
 */
public class ParticipantContext {

    private static final ThreadLocal<Participant> CURRENT = new ThreadLocal<>();

    public static Participant get() {
        return CURRENT.get();
    }

    public static void set(Participant participant) {
        CURRENT.set(participant);
    }

    public static void clear() {
        CURRENT.remove();
    }
}
