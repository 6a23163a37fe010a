// 小字典：查阅读者选中的汉字
var chdict = {
    '学': 'xué 学习；学问', '习': 'xí 温习；练习', '说': 'yuè 通“悦”，高兴',
    '朋': 'péng 朋友', '乐': 'lè 快乐', '道': 'dào 道路；道理', '德': 'dé 品德',
    '名': 'míng 名称', '君': 'jūn 君主；君子', '仁': 'rén 仁爱'
};
function lookupChar(ch) {
    return chdict[ch] ? ch + '：' + chdict[ch] : '';
}
