// Stands in for the IM library's init options (no registry serves it); no option is used here.
package io.rong.imlib.model;

public class InitOption {

    public static class Builder {
        public InitOption build() {
            return new InitOption();
        }
    }
}
