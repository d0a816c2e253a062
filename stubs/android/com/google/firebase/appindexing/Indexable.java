/*
 * Stand-in for the app indexing SDK's indexable item (not served here).
 */
package com.google.firebase.appindexing;

public class Indexable {

    private final String description;

    private Indexable(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }

    public static class Builder {
        private String name;
        private String url;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Indexable build() {
            return new Indexable(name + " " + url);
        }
    }
}
