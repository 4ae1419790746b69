/*
 * Stand-in for the printer vendor's command SDK (not served by the registries): only the part of
 * LabelCommand that the app names, the cash-drawer pin of the ESC/POS pulse command.
 */
package com.tools.command;

public class LabelCommand {

    public enum FOOT {
        F2(0), F5(1);

        private final byte value;

        FOOT(int value) {
            this.value = (byte) value;
        }

        public byte getValue() {
            return value;
        }
    }
}
