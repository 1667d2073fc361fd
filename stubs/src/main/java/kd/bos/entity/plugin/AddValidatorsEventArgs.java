/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.AbstractValidator;

public class AddValidatorsEventArgs {
    private final List<AbstractValidator> validators = new ArrayList<>();

    public void addValidator(AbstractValidator validator) {
        validators.add(validator);
    }

    public List<AbstractValidator> getValidators() {
        return validators;
    }
}
