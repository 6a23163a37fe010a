// 朗读：用网页的语音合成朗读书籍正文，再按一次停止
function speakText(text) {
    if (speechSynthesis.speaking) {
        speechSynthesis.cancel();
        return;
    }
    var utterance = new SpeechSynthesisUtterance(text);
    utterance.lang = 'zh-CN';
    speechSynthesis.speak(utterance);
}
