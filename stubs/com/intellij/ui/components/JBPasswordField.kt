package com.intellij.ui.components

import javax.swing.JPasswordField

/** Stand-in for the host's password field. */
class JBPasswordField : JPasswordField()
