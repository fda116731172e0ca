package com.example.alvaro.myapplication;

import java.util.List;

/**
 * The card screen's student list: each row also shows the student's card code.
 */
public class AdapterListStudentNfc extends AdapterListStudent {

    public interface OnItemClickListener extends AdapterListStudent.OnItemClickListener {
    }

    public AdapterListStudentNfc(List<Student> students, int selectedPosition) {
        super(students, selectedPosition);
    }

    @Override
    protected int getRowLayout() {
        return R.layout.item_student_nfc;
    }
}
