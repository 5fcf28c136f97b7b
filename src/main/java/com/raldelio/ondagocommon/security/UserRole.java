/*
 * Pairs a SecurityContext with a role name and converts it to and from a slash-separated key in
 * which context segments come as name/value pairs followed by role/<name>. SecurityManager reads
 * both fields to choose a role and load its definition; equals and hashCode cover both fields, so
 * equal pairs collapse in hash-based collections.
 */
package com.raldelio.ondagocommon.security;

@Deprecated
public class UserRole {

    /**
     * Segment names expected at fixed even positions of a key: publishers at 0, bundles at 2, maps
     * at 4, objects at 6, and role second to last.
     */
    private static final String
            PART_PUBLISHERS = "publishers",
            PART_BUNDLES = "bundles",
            PART_MAPS = "maps",
            PART_OBJECTS = "objects",
            PART_ROLE = "role";

    private SecurityContext context;
    private String role;

    public UserRole() {
    }

    public UserRole(SecurityContext context, String role) {
        this.context = context;
        this.role = role;
    }

    public SecurityContext getContext() {
        return context;
    }

    public void setContext(SecurityContext context) {
        this.context = context;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    /**
     * Usual 31-multiplier hash over both fields, consistent with equals; a null field contributes
     * 0.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((context == null) ? 0 : context.hashCode());
        result = prime * result + ((role == null) ? 0 : role.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        UserRole other = (UserRole) obj;
        if (context == null) {
            if (other.context != null)
                return false;
        } else if (!context.equals(other.context))
            return false;
        if (role == null) {
            if (other.role != null)
                return false;
        } else if (!role.equals(other.role))
            return false;
        return true;
    }

    /**
     * A string that could have been build by {@link #toString()}.
     */
    public static UserRole build(String key) {
        // Example: "/publishers/p1/bundles/b1/role/admin" loses its leading slash, splits into six
        // parts, passes the even-count and role checks, and yields a context for publisher p1 and
        // bundle b1 with role admin.
        if (key == null || key.isEmpty()) {
            return null;
        }

        if (key.startsWith("/")) {
            key = key.substring(1);
        }

        String[] keyParts = key.split("/");

        // A key needs at least a publisher pair and a role pair, and only whole pairs, so odd
        // counts are rejected; String.split drops trailing empty parts, so a key ending in "/"
        // loses a part before this check.
        if (keyParts.length < 4 || keyParts.length % 2 != 0) {
            return null;
        }

        if (!PART_ROLE.equals(keyParts[keyParts.length - 2])) {
            /** needs 'role/<role>' key part. */
            return null;
        }

        String role = keyParts[keyParts.length - 1];

        SecurityContext context = SecurityContext.create();
        boolean isValid = true;

        // Each extra pair of parts adds one deeper context level, and a wrong segment name at its
        // position makes the whole key yield null.
        if (keyParts.length >= 4) {
            if (PART_PUBLISHERS.equals(keyParts[0])) {
                context.forPublisher(keyParts[1]);
            } else {
                isValid = false;
            }
        }

        if (keyParts.length >= 6) {
            if (PART_BUNDLES.equals(keyParts[2])) {
                context.forMapBundle(keyParts[3]);
            } else {
                isValid = false;
            }
        }

        if (keyParts.length >= 8) {
            if (PART_MAPS.equals(keyParts[4])) {
                context.forMap(keyParts[5]);
            } else {
                isValid = false;
            }
        }

        if (keyParts.length >= 10) {
            if (PART_OBJECTS.equals(keyParts[6])) {
                context.forMapObject(keyParts[7]);
            } else {
                return null;
            }
        }

        if (!isValid || role == null) {
            return null;
        }

        return new UserRole(context, role);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        if (this.context != null) {
            builder.append(this.context.toString());
        }

        // Without a role, only the context text is written.
        if (this.role != null) {
            builder.append("/");
            builder.append(PART_ROLE);
            builder.append("/");
            builder.append(this.role);
        }

        return builder.toString();
    }
}
