/*
 * Bean for one quiz. It holds the question, up to four answer texts, the number of the right
 * answer, an optional hint, the user's pick and a flag for true/false quizzes. One constructor
 * fills in the content of a new quiz, another only id, date and user, and the empty one is for
 * bean mapping. toString prints only the id, the question, the right answer and the pick.
 */
package com.tallelia.tamenyapp.Utils.models;

/**
 * One quiz of a test at CHTS/QuizsData/Quizs/<id>. trueAnswer is the number ("1".."4") of the right
 * answer; a true/false quiz has only ans1 and ans2. An attempt stores the picked number in
 * selected.
 */
public class QuizModel {
    /**
     * All eleven values are strings; trueAnswer and selected hold answer numbers as text, so
     * checking a pick, e.g. "3" against "3", is a string comparison.
     */
    private String id, date, user, question, trueAnswer, ans1, ans2, ans3, ans4, hint, selected;
    private boolean trueOrFalse;

    public QuizModel() {
    }

    /**
     * Leaves id, date, hint and selected null; ans3 and ans4 are stored as passed even when
     * trueOrFalse is true.
     */
    public QuizModel(String user, String question, String trueAnswer, boolean trueOrFalse,
                     String ans1, String ans2, String ans3, String ans4) {
        this.user = user;
        this.question = question;
        this.trueAnswer = trueAnswer;
        this.trueOrFalse = trueOrFalse;
        this.ans1 = ans1;
        this.ans2 = ans2;
        this.ans3 = ans3;
        this.ans4 = ans4;
    }

    /**
     * Builds a reference that carries only id, date and user; the question, the answers and the
     * flag stay at their defaults.
     */
    public QuizModel(String id, String date, String user) {
        this.id = id;
        this.date = date;
        this.user = user;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getTrueAnswer() {
        return trueAnswer;
    }

    public void setTrueAnswer(String trueAnswer) {
        this.trueAnswer = trueAnswer;
    }

    public boolean isTrueOrFalse() {
        return trueOrFalse;
    }

    public void setTrueOrFalse(boolean trueOrFalse) {
        this.trueOrFalse = trueOrFalse;
    }

    public String getAns1() {
        return ans1;
    }

    public void setAns1(String ans1) {
        this.ans1 = ans1;
    }

    public String getAns2() {
        return ans2;
    }

    public void setAns2(String ans2) {
        this.ans2 = ans2;
    }

    public String getAns3() {
        return ans3;
    }

    public void setAns3(String ans3) {
        this.ans3 = ans3;
    }

    public String getAns4() {
        return ans4;
    }

    public void setAns4(String ans4) {
        this.ans4 = ans4;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getSelected() {
        return selected;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }

    /**
     * Leaves out the answer texts, user, date and hint, so a log line shows which answer was right
     * and which was picked.
     */
    @Override
    public String toString() {
        return "QuizModel{" +
                "id='" + id + '\'' +
                ", question='" + question + '\'' +
                ", trueAnswer='" + trueAnswer + '\'' +
                ", selected='" + selected + '\'' +
                '}';
    }
}
