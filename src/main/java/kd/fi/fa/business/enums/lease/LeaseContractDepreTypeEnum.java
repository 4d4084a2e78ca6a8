/*
 * Maps each lease contract depreciation type to the code stored in depretype; getValue returns it,
 * e.g. DAY gives "1".
 */
package kd.fi.fa.business.enums.lease;

/**
 * 租赁合同(fa_lease_contract)的折旧方式 depretype。
 */
public enum LeaseContractDepreTypeEnum {
    /** 按日 */
    DAY("1");

    private final String value;

    LeaseContractDepreTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
