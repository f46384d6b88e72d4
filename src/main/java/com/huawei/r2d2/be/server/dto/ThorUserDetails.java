/*
 * Implements Spring Security's UserDetails, with Lombok getters standing in for its methods, and
 * adds two derived views: an admin check and a UserDto. Password and token are kept out of JSON by
 * JsonIgnore, and so are the derived getters, so they are not written as extra properties.
 */
package com.huawei.r2d2.be.server.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.huawei.r2d2.be.server.auth.ThorRoles;
import com.huawei.thor.dto.UserDto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * The signed-in user: the remote user's id, name and role, with the token and address it came
 * from.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ThorUserDetails implements UserDetails {
    private static final long serialVersionUID = -3164170213866452519L;

    private String id;

    private String username;

    @JsonIgnore
    private String password;

    private List<GrantedAuthority> authorities;

    private boolean isAccountNonExpired;

    private boolean isAccountNonLocked;

    private boolean isCredentialsNonExpired;

    private boolean isEnabled;

    private String ip;

    @JsonIgnore
    private String token;

    /**
     * Whether the user holds the admin role.
     *
     * @return true for an admin
     */
    @JsonIgnore
    public boolean isAdmin() {
        // Null authorities mean no admin; otherwise any one authority equal to ThorRoles.ADMIN is
        // enough, wherever it stands in the list.
        return authorities != null
            && authorities.stream().anyMatch(item -> ThorRoles.ADMIN.equals(item.getAuthority()));
    }

    /**
     * The user as a {@link UserDto}; the role is the first authority, if any.
     *
     * @return user dto
     */
    @JsonIgnore
    public UserDto getUserDto() {
        UserDto userDto = new UserDto();
        userDto.setId(id);
        userDto.setUsername(username);
        if (authorities != null && !authorities.isEmpty()) {
            // Only the first authority becomes the role: with [ADMIN, USER] the role is ADMIN, and
            // with a null or empty list the role stays unset.
            userDto.setRole(authorities.get(0).getAuthority());
        }
        return userDto;
    }
}
