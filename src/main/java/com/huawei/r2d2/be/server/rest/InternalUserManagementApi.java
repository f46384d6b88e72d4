/*
 * Returns every user from UserManagementService to administrators, wrapped in a success Result.
 */
package com.huawei.r2d2.be.server.rest;

import com.huawei.r2d2.be.server.dto.Result;
import com.huawei.thor.api.UserManagementService;
import com.huawei.thor.dto.UserDto;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
public class InternalUserManagementApi {
  @Autowired private UserManagementService userManagementService;

  @GetMapping("/api/user/actions/list")
  @Secured("ROLE_ADMIN")
  public Result<List<UserDto>> list() {
    return Result.success(userManagementService.getAllUsers());
  }
}
