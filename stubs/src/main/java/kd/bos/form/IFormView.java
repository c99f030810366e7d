// Stand-in for the host's form view interface: the host hands a view in, and it shows forms.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public interface IFormView {

    void showForm(ListShowParameter parameter);
}
