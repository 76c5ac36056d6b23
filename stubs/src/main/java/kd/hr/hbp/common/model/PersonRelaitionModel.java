// Stand-in for the HR base library's person-role relation model: a role, a person map and the date it takes effect.
package kd.hr.hbp.common.model;

import java.util.Date;
import java.util.Map;

public class PersonRelaitionModel {

    private final Long roleId;

    private final Map<String, Object> person;

    private final Date effectDate;

    public PersonRelaitionModel(Long roleId, Map<String, Object> person, Date effectDate) {
        this.roleId = roleId;
        this.person = person;
        this.effectDate = effectDate;
    }

    public Long getRoleId() {
        return roleId;
    }

    public Map<String, Object> getPerson() {
        return person;
    }

    public Date getEffectDate() {
        return effectDate;
    }
}
