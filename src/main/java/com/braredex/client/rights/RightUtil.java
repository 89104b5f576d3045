package com.braredex.client.rights;

import android.os.Bundle;

import com.braredex.client.PosApplication;
import com.braredex.client.connector.info.Company;
import com.braredex.client.connector.info.Role;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Checks the current user's role and rights before an action is allowed.
 */
public class RightUtil {

    /**
     * Test if role or right exists and give access
     *
     * @param rights testing rights
     * @return true if role or right exists and give access
     */
    public static boolean testRight(Right... rights) {
        // When the company lists no rights, the role's own rights are used instead. The admin and
        // none roles decide alone in the overload below.
        Company company = PosApplication.get().getSettingsStorage().getCompany();
        Role role = company.getRole();
        List<Right> companyRights = company.getRights();
        if (companyRights.size() == 0) {
            companyRights = Arrays.asList(role.getRights());
        }
        return testRight(role, companyRights, rights);
    }

    /**
     * Uses the role and rights carried in the bundle only when both keys are present. Otherwise it
     * tests the stored company settings.
     */
    public static boolean testRight(Bundle bundle, Right... rights) {
        if (bundle != null) {
            String roleString = bundle.getString("role");
            String[] rightsStrings = bundle.getStringArray("rights");
            if ((roleString != null) && (rightsStrings != null)) {
                return testRight(Role.deserialize(roleString), toRights(rightsStrings), rights);
            }
        }
        return testRight(rights);
    }

    /**
     * Keys "role" and "rights" must match those read by testRight(Bundle, Right...).
     */
    public static Bundle createRightBundle(Role role, List<Right> rights) {
        Bundle bundle = new Bundle();
        bundle.putString("role", role.serialize());
        bundle.putStringArray("rights", fromRights(rights));
        return bundle;
    }

    /**
     * Unknown names become Right.unknown, so the list keeps the array's length and order.
     */
    public static List<Right> toRights(String[] textRights) {
        List<Right> rights = new ArrayList<>();
        for (int i = 0; i < textRights.length; i++) {
            rights.add(Right.deserialize(textRights[i]));
        }
        return rights;
    }

    public static String[] fromRights(List<Right> rights) {
        String[] textRights = new String[rights.size()];
        for (int i = 0; i < rights.size(); i++) {
            textRights[i] = rights.get(i).serialize();
        }
        return textRights;
    }

    /**
     * Test if role or right exists and give access
     *
     * @param rights testing rights
     * @return true if role or right exists and give access
     */
    public static boolean testRight(Role role, List<Right> companyRights, Right... rights) {
        if (role == Role.admin) {
            // admin has all rights
            return true;
        }
        if (role == Role.none) {
            // none has no rights
            return false;
        }
        for (Right right : rights) {
            for (Right myRight : companyRights) {
                if (right == myRight) {
                    return true;
                }
            }
        }
        return false;
    }
}
