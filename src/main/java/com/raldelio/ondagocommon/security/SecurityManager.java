/*
 * Decides what the signed-in user may see or do within a given SecurityContext, and answers
 * through callbacks because the role definition loads asynchronously. Both public checks follow
 * one path: take the user from AuthenticationManager, pick one of the user's roles with
 * selectProperUserRole, then have SecurityService load that role by name and read either its
 * visibility level or its permissions. Any missing step (no user, no roles, no matching role, no
 * role name, failed or empty load) gives the most restrictive answer: level 0, or every requested
 * permission mapped to false.
 */
package com.raldelio.ondagocommon.security;

import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.model.security.Role;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.service.SecurityService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SecurityManager {

    private final AuthenticationManager authenticationManager;
    private final SecurityService securityService;
    /**
     * May be null; can() then skips the user-suggestion shortcut and goes on to check roles.
     */
    private final ApplicationConfiguration appConfig;

    public SecurityManager(AuthenticationManager authenticationManager,
                           SecurityService securityService,
                           ApplicationConfiguration appConfig) {
        this.authenticationManager = authenticationManager;
        this.securityService = securityService;
        this.appConfig = appConfig;
    }

    /**
     * Reports the visibility level of the role chosen for context; a null callback makes this a
     * no-op, and 0 is the value sent in every fallback branch.
     */
    public void getVisibilityLevel(SecurityContext context, VisibilityLevelCallback callback) {
        if (callback == null) {
            return;
        }

        AuthenticatedUser authenticatedUser = authenticationManager.getAuthenticatedUser();

        if (authenticatedUser == null) {
            callback.handleVisibilityLevel(0);
            return;
        }

        List<UserRole> roles = authenticatedUser.getRoles();

        if (roles == null || roles.isEmpty()) {
            callback.handleVisibilityLevel(0);
            return;
        }

        // Only the best-matching role for the context counts; the user's other roles are never
        // consulted, even when this one yields nothing.
        UserRole role = selectProperUserRole(context, roles);

        if (role == null) {
            callback.handleVisibilityLevel(0);
            return;
        }

        String roleName = role.getRole();

        if (roleName == null) {
            callback.handleVisibilityLevel(0);
            return;
        }

        // A load failure or a null Role is treated like having no role and reports level 0.
        securityService.loadRole(roleName, new BaseOndagoAPIService.ReadCallback<Role>() {
            @Override
            public void handleSuccess(Role role) {
                if (role != null) {
                    callback.handleVisibilityLevel(role.getVisibilityLevel());
                } else {
                    callback.handleVisibilityLevel(0);
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                callback.handleVisibilityLevel(0);
            }
        });
    }

    /**
     * Checks that the chosen role holds every requested permission; the callback gets an overall
     * flag plus a map with one entry per distinct requested permission in every branch. The
     * callback is invoked without a null check, so it must be non-null.
     */
    public void can(final List<Permission> permissions,
                    SecurityContext context,
                    CanCallback callback) {

        AuthenticatedUser authenticatedUser = authenticationManager.getAuthenticatedUser(true);

        // Absent or anonymous users, a null context and an empty request are denied first, so the
        // shortcut below never applies to them.
        if (permissions == null
                || permissions.size() == 0
                || context == null
                || authenticatedUser == null
                || authenticatedUser.isAnonymous()
        ) {
            callback.handleCan(
                    false,
                    buildPermissionsMap(permissions, false)
            );

            return;
        }

        // When the configuration reports user suggestion as available, every requested permission
        // is granted without looking at roles.
        if (appConfig != null &&
                appConfig.isUserSuggestionAvailable()
        ) {
            callback.handleCan(
                    true,
                    buildPermissionsMap(permissions, true)
            );
            return;
        }

        if (permissions == null
                || permissions.size() == 0
                || context == null
                || authenticatedUser == null
                || authenticatedUser.isAnonymous()
        ) {
            callback.handleCan(
                    false,
                    buildPermissionsMap(permissions, false));
            return;
        }

        // From here the flow mirrors getVisibilityLevel: roles, chosen role, role name, then the
        // asynchronous load.
        List<UserRole> roles = authenticatedUser.getRoles();

        if (roles == null || roles.isEmpty()) {
            callback.handleCan(
                    false,
                    buildPermissionsMap(permissions, false));
            return;
        }

        UserRole role = selectProperUserRole(context, roles);

        if (role == null) {
            callback.handleCan(
                    false,
                    buildPermissionsMap(permissions, false));
            return;
        }

        String roleName = role.getRole();

        if (roleName == null) {
            callback.handleCan(
                    false,
                    buildPermissionsMap(permissions, false));
            return;
        }

        securityService.loadRole(roleName, new BaseOndagoAPIService.ReadCallback<Role>() {
            @Override
            public void handleSuccess(Role role) {
                if (role != null) {
                    List<Permission> rolePermissions = role.getPermissions();

                    // A role that has no permissions denies every request.
                    if (rolePermissions == null || rolePermissions.isEmpty()) {
                        callback.handleCan(
                                false,
                                buildPermissionsMap(permissions, false)
                        );
                        return;
                    }

                    // Example: requesting [A, B] against role permissions [A, C] gives {A: true,
                    // B: false} and success false; success stays true only when every requested
                    // permission is found. Membership uses Permission.equals, and a permission
                    // requested twice becomes one map key.
                    Map<Permission, Boolean> result = new HashMap<>();
                    boolean successfullyResolved = true;

                    for (Permission permission : permissions) {
                        boolean doContain = rolePermissions.contains(permission);

                        result.put(permission, doContain);

                        if (successfullyResolved && !doContain) {
                            successfullyResolved = false;
                        }
                    }

                    callback.handleCan(successfullyResolved, result);
                } else {
                    callback.handleCan(
                            false,
                            buildPermissionsMap(permissions, false)
                    );
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                callback.handleCan(
                        false,
                        buildPermissionsMap(permissions, false)
                );
            }
        });
    }

    /**
     * Builds the uniform answer used by the shortcut and denial branches; a null list yields an
     * empty map rather than null.
     */
    private Map<Permission, Boolean> buildPermissionsMap(List<Permission> permissions, boolean value) {
        Map<Permission, Boolean> result = new HashMap<>();

        if (permissions != null) {
            for (Permission permission : permissions) {
                result.put(permission, value);
            }
        }

        return result;
    }

    /**
     * Returns the role whose context ranks highest against currentContext, but only if that top
     * role actually applies; it never falls back to a lower-ranked role.
     */
    private UserRole selectProperUserRole(final SecurityContext currentContext, List<UserRole> roles) {
        // Sorts a copy so the user's own role list keeps its order.
        List<UserRole> sortedRoles = new ArrayList<>(roles);

        Collections.sort(sortedRoles, new Comparator<UserRole>() {
            @Override
            public int compare(UserRole r1, UserRole r2) {
                /** Descending order. */
                SecurityContext context1 = null, context2 = null;

                if (r1 != null) {
                    context1 = r1.getContext();
                }

                if (r2 != null) {
                    context2 = r2.getContext();
                }

                // Roles without a context, and null entries, sort after roles that have one; two
                // such roles compare equal.
                if (context1 == null || context2 == null) {
                    if (context1 != null && context2 == null) {
                        return -1;
                    } else if (context1 == null && context2 != null) {
                        return 1;
                    } else {
                        return 0;
                    }
                }

                int cl1 = context1.getCompareLevel(currentContext);
                int cl2 = context2.getCompareLevel(currentContext);

                // Negating the difference puts higher compare levels first: levels 1, 3, 0 sort as
                // 3, 1, 0. Collections.sort is stable, so roles with equal levels keep their input
                // order.
                return -(cl1 - cl2);
            }
        });

        if (sortedRoles.size() > 0) {
            UserRole role = sortedRoles.get(0);
            SecurityContext context = role.getContext();

            // The top role is rejected when it has no context, its compare level is 0 or below, or
            // its context is not valid for currentContext.
            if (context == null || 
                        !(
                          context.getCompareLevel(currentContext) > 0
                          &&
                          context.isValidFor(currentContext)
                        )
                ){
                return null;
            }

            return role;
        }

        return null;
    }

    public interface VisibilityLevelCallback {
        void handleVisibilityLevel(int visibilityLevel);
    }

    public interface CanCallback {
        void handleCan(boolean success, Map<Permission, Boolean> permissions);
    }
}
