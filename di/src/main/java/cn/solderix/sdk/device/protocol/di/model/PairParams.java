/*
 * Pairing parameters with defaults of oob 0, IO capability KeyboardDisplay, timeout 5000, type
 * "public" and bond 1. The capability field stores the enum constant's name as a string rather
 * than the enum itself.
 */
package cn.solderix.sdk.device.protocol.di.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * 配对参数
 */
@Getter
@Setter
public class PairParams implements Serializable {

    private static final long serialVersionUID = -2481440530063749916L;

    private Integer oob = 0;
    private String iocapability = IOCapability.KeyboardDisplay.name();
    private String rand;
    private String confirm;
    private Integer timeout = 5000;
    private String type = "public";
    private Integer bond = 1;

    public enum IOCapability {
        DisplayOnly,
        DisplayYesNo,
        KeyboardOnly,
        NoInputNoOutput,
        KeyboardDisplay,
    }
}
