/*
 * Stand-in for the platform's security configuration.
 */
package com.torneno.security;

import com.torneno.security.auth.SecurityContextHelperSpringConfig;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(SecurityContextHelperSpringConfig.class)
public class SecuritySpringConfig {}
