package com.taobao.pandora.api;

import com.taobao.pandora.common.domain.ModuleStatus;

/**
 * Stand-in for the Pandora container's CommandProvider: a module's commands, its methods named
 * "_" and the command, which {@link com.taobao.pandora.PandoraCommandHost} runs.
 */
public interface CommandProvider {

    String getHelp();

    String getHelp(String topic);

    ModuleStatus _status();
}
