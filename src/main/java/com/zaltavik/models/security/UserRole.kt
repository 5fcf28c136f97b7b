package com.zaltavik.models.security

/**
 * Class for user role represented by `pair(context, role)`.
 * It can be parsed from string
 * by splitting it on parts by `'/'` separator
 * and resolving parts into context values and role.
 */
class UserRole
/**
 * Creates user role with the given context and role.
 * @param context   Security context of role.
 * @param role      The name of the role.
 */(
    /**
     * Context of the user role.
     */
    var context: SecurityContext? = null,
    /**
     * Role name.
     */
    var role: String? = null
) {

    /**
     * Converts the role to it's string representation.
     * @return  String representation of the role.
     */
    override fun toString(): String {
        // When the context has no publisher, the output is just "/role/r". build rejects that form
        // because it has fewer than 4 parts.
        val builder = StringBuilder()
        if (context != null) {
            builder.append(context)
        }
        if (role != null) {
            builder.append("/role/").append(role)
        }
        return builder.toString()
    }

    /**
     * Checks if the role equals another object.
     * @param other Another object.
     * @return      `true` if another object
     *              is the same object as current user role.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val that = other as UserRole
        if (context != that.context) return false
        return role == that.role
    }

    override fun hashCode(): Int {
        var result = context?.hashCode() ?: 0
        result = 31 * result + (role?.hashCode() ?: 0)
        return result
    }

    companion object {
        private const val PART_PUBLISHERS = "publishers"
        private const val PART_BUNDLES = "bundles"
        private const val PART_MAPS = "maps"
        private const val PART_OBJECTS = "objects"
        private const val PART_ROLE = "role"

        /**
         * Build user role from string.
         * The string should have the following format:
          * `/publishers/[publisher_id]/bundles/[map_bundle_id]/maps/[map_id]/objects/[map_object_id]/role/[role]`.
          * But you always can create different user role contexts by just skipping some parts to make them up.
          * The lowest possible user role context should conform
         * to the pattern `publishers/[publisher_id]/role/[role]`,
         * which means that user role has lowest level context [publisher] only.
         * @param userRoleString  User role as string to build from.
         * @return  User role object built from the string
         *          or `null` if the string is empty or additionally contain invalid parts.
         */
        fun build(userRoleString: String?): UserRole? {
            if (userRoleString != null && userRoleString.isNotEmpty()) {
                var tmpUserRoleString = userRoleString
                // The leading "/" is dropped, so the output of toString, which starts with "/",
                // parses back into an equal role.
                if (tmpUserRoleString.startsWith("/")) {
                    tmpUserRoleString = tmpUserRoleString.substring(1)
                }
                // Kotlin's split keeps trailing empty parts. So "publishers/p/role/" gives 4
                // parts, and the role is the empty last part.
                val parts = tmpUserRoleString.split("/").toTypedArray()

                // Lowest possible context is "publishers/{publisher_id}/role/{role_id}".
                if (parts.size < 4 || parts.size % 2 != 0) {
                    return null
                }

                // Check the 'role' part.
                // It should be at the position before last.
                if (PART_ROLE != parts[parts.size - 2]) {
                    return null
                }

                // Get role.
                // It is the last element of the array.
                val role = parts[parts.size - 1]

                // Build security context.
                // And acquire user role at the same time if context is well-formed.
                var contextIsValid = true
                val context = SecurityContext.create()
                // Each level is checked only when there are enough parts for it plus the trailing
                // role pair. A size of 4 covers the publisher, 6 adds a bundle, 8 a map and 10 an
                // object. Example: "publishers/p/bundles/b/role/r" has 6 parts and yields a
                // context at level 2.
                if (parts.size >= 4) {
                    if (PART_PUBLISHERS == parts[0]) {
                        context.forPublisher(parts[1])
                    } else {
                        contextIsValid = false
                    }
                }
                if (parts.size >= 6) {
                    if (PART_BUNDLES == parts[2]) {
                        context.forMapBundle(parts[3])
                    } else {
                        contextIsValid = false
                    }
                }
                if (parts.size >= 8) {
                    if (PART_MAPS == parts[4]) {
                        context.forMap(parts[5])
                    } else {
                        contextIsValid = false
                    }
                }
                if (parts.size >= 10) {
                    if (PART_OBJECTS == parts[6]) {
                        context.forMapObject(parts[7])
                    } else {
                        contextIsValid = false
                    }
                }
                // A context whose level keyword is misplaced, for example "maps" where "bundles"
                // is expected, makes the whole string return null instead of a partial role.
                if (contextIsValid) {
                    return UserRole(context, role)
                }
            }
            return null
        }
    }
}
